/*
 * Builds the Compose screens of the AI workspace from an AiState snapshot and sends every user
 * action back through PersonalAiController methods. PersonalAiDialog draws nothing unless
 * state.opened is true. When open, it stacks a header, one body view, the WorkBar and the
 * Composer, and layers the welcome, confirmation, folder-picker, camera and voice dialogs above
 * them. Which body view shows depends on the controller's settingsOpened flag and a locally
 * remembered view string. The Composer's attach, camera and voice buttons call controller.input
 * with the same keys that PersonalAiDialog registers in controller.inputActions.
 */
package jp.pelveno.caramel

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The labels typed as RowScope lambdas can be passed straight to a button's content parameter. The
 * plain composable ones are used as dialog titles, dialog text or menu item text.
 */
val ConfirmedButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("確認しました")
}

val ManageUsageButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("利用状況を管理")
}

val PersonalPlanTitle: @Composable  () -> Unit =  {
    Text("本人のChatGPTプランを使用します")
}

val PersonalPlanDescription: @Composable  () -> Unit =  {
    Text("このアプリのAI利用は本人のChatGPT契約プランに含まれる利用枠を使います。利用状況とアプリごとの上限はChatGPTの設定で確認できます。")
}

val SaveToFolderButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("このフォルダーに保存")
}

val FolderPickerCloseButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("閉じる")
}

val CancelButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("やめる")
}

val SaveDestinationTitle: @Composable  () -> Unit =  {
    Text("ファイルの保存先")
}

val ParentFolderButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("ひとつ上へ")
}

val ConversationHistoryTitle: @Composable  () -> Unit =  {
    Text("会話の履歴")
}

val HistoryBackToChatButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("会話へ戻る")
}

val AttachmentsTitle: @Composable  () -> Unit =  {
    Text("添付・参照資料")
}

val AttachmentsBackToChatButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("会話へ戻る")
}

val SparkleIcon: @Composable  () -> Unit =  {
    Text(
                text = "✦",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall
            )
}

val MoreButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("⋯")
}

val HistoryMenuItemText: @Composable  () -> Unit =  {
    Text("会話の履歴・新規・削除")
}

val ReferenceSelectedMenuItemText: @Composable  () -> Unit =  {
    Text("選択した資料を参照")
}

val SettingsButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("設定")
}

val MenuCloseButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("閉じる")
}

val AskAiButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("AIに依頼する")
}

val ConnectChatGptButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("ChatGPTに接続")
}

val FinishScreenOperationButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("画面操作を終えて結果を確認")
}

val ReviewAndRunButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("内容を確認して実行")
}

val AbortButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("中断")
}

val AbortRunningButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("中断")
}

val SaveToDeviceButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("端末へ保存")
}

val SaveToXdriveButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("Xdriveへ保存")
}

val AllowNotificationsButtonLabel: @Composable (RowScope.() -> Unit) =  {
    Text("AIの完了・質問通知を許可")
}

/**
 * The AI workspace: the conversation with its request cards, the composer with its attachment,
 * camera and voice inputs, the history and attachment views, the settings page, the welcome,
 * confirmation and save-folder dialogs, and the running or screen-operation bar.
 */
@Composable
fun PersonalAiDialog(state: AiState, controller: PersonalAiController) {
    // Returning before any remember call drops the remembered view, menu, camera and voice values
    // when the workspace closes, so reopening it always starts in the chat view with no dialog
    // open.
    if (!state.opened) return
    val context = LocalContext.current
    // Holds one of "chat", "history" or "attachments". The settings page is not part of this
    // value; it follows state.settingsOpened instead.
    var view by remember { mutableStateOf("chat") }
    var menu by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf(false) }
    var voice by remember { mutableStateOf(false) }
    // A cancelled picker delivers an empty list, which is ignored. Reading the chosen URIs is
    // passed as a lambda to controller.prepareAttachments rather than done here.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) controller.prepareAttachments { readAndroidAiAttachments(context, uris) }
    }
    // Keyed on the controller, so the map is registered again whenever the controller instance
    // changes. Its lambdas capture this composition's picker launcher and the camera and voice
    // flags.
    DisposableEffect(controller) {
        controller.inputActions = mapOf(
            "attach" to { picker.launch(arrayOf("*/*")) },
            "camera" to { camera = true },
            "voice" to { voice = true },
        )
        PersonalAiInputActionsDisposer(controller)
    }
    // Resolves to null when the view's context is not an Activity, and then the bar appearance is
    // left untouched.
    val window = (LocalView.current.context as? Activity)?.window
    val hostView = LocalView.current
    // Switches the status and navigation bars to light appearance while the workspace is shown.
    // The old values are read before the change and handed to PersonalAiBarsRestorer, which is
    // returned as the dispose result. With no controller available, an empty onDispose is returned
    // instead.
    DisposableEffect(window) {
        val bars = window?.let { WindowCompat.getInsetsController(it, hostView) }
        val previousStatus = bars?.isAppearanceLightStatusBars
        val previousNavigation = bars?.isAppearanceLightNavigationBars
        bars?.isAppearanceLightStatusBars = true
        bars?.isAppearanceLightNavigationBars = true
        if (bars == null) onDispose {} else PersonalAiBarsRestorer(previousStatus, bars, previousNavigation)
    }
    SettingsModal(onDismiss = PersonalAiWorkspaceDismiss(controller)) {
        // The safe-drawing and IME insets are applied before the horizontal padding, so the
        // on-screen keyboard pushes the composer up instead of covering it.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SparkleIcon()
                Text("AIに依頼", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                Box {
                    TextButton({ menu = true }, content = MoreButtonLabel)
                    DropdownMenu(menu, { menu = false }) {
                        // The history and "reference selection" items are disabled while busy; the
                        // plain attachments item below stays enabled at all times.
                        DropdownMenuItem(text = HistoryMenuItemText, onClick = { menu = false; view = "history" }, enabled = !state.busy)
                        DropdownMenuItem(text = ReferenceSelectedMenuItemText, onClick = { menu = false; controller.useSelection(); view = "attachments" }, enabled = !state.busy)
                        DropdownMenuItem(text = { Text("添付・参照資料") }, onClick = { menu = false; view = "attachments" })
                    }
                }
                TextButton(PersonalAiWorkspaceOpenSettingsMenu(controller), content = SettingsButtonLabel)
                TextButton(PersonalAiWorkspaceDismiss(controller), content = MenuCloseButtonLabel)
            }
            when {
                // The branch order gives the controller's settings flag priority over the local
                // view. For example, with view "history" and settings open, the settings page
                // shows; once settings close, the history view appears again because view was
                // never changed.
                state.settingsOpened -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PersonalAiSettings(state, controller)
                    TextButton(PersonalAiWorkspaceShowConversation(controller), content = HistoryBackToChatButtonLabel)
                }
                view == "history" -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    ConversationHistoryTitle()
                    AiHistoryBar(state, controller)
                    TextButton({ view = "chat" }, content = HistoryBackToChatButtonLabel)
                }
                view == "attachments" -> Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AttachmentsTitle()
                    AiInputTools(state, controller)
                    TextButton({ view = "chat" }, content = AttachmentsBackToChatButtonLabel)
                }
                else -> Conversation(state, controller, Modifier.weight(1f))
            }
            // The work bar sits below whichever body view is active, so progress and abort stay
            // reachable from settings, history and attachments too.
            WorkBar(state, controller)
            // The composer appears only in the chat view with settings closed. Its callback lets
            // the attachment-count button switch the body to the attachments view.
            if (!state.settingsOpened && view == "chat") Composer(state, controller) { view = "attachments" }
        }
    }
    // Shown only once the account is connected. An empty onDismissRequest means back presses and
    // outside taps cannot close it, so one of its two buttons must be used.
    if (state.welcome && state.connected) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { Button(PersonalAiAcknowledge(controller), enabled = !state.busy, content = ConfirmedButtonLabel) },
            dismissButton = { TextButton(PersonalAiManageUsage(controller), content = ManageUsageButtonLabel) },
            title = PersonalPlanTitle,
            text = PersonalPlanDescription,
        )
    }
    // When adminConfirmation is set, its title, text and button label replace the defaults. Both
    // confirm variants call the same PersonalAiWorkspaceConfirmDelete action.
    state.confirmation?.let { text ->
        val admin = state.adminConfirmation
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (admin != null) Button(PersonalAiWorkspaceConfirmDelete(controller)) { Text(admin.button) }
                else Button(PersonalAiWorkspaceConfirmDelete(controller), content = ReviewAndRunButtonLabel)
            },
            dismissButton = { TextButton(PersonalAiWorkspaceCancelDialog(controller), content = CancelButtonLabel) },
            title = { Text(admin?.title ?: "実行前の確認") },
            text = { Text(admin?.text ?: text, Modifier.verticalScroll(rememberScrollState())) },
        )
    }
    // A non-null imageFolders value alone decides whether the save-destination picker is open.
    state.imageFolders?.let { ImageFolders(it, state, controller) }
    // The camera flag is cleared before the file is added, so the dialog closes even if
    // addAttachments throws. The thrown message, or a fixed fallback text, is passed to
    // inputFailure.
    if (camera) {
        AndroidAiCameraDialog(
            onCapture = { file ->
                camera = false
                runCatching { controller.addAttachments(listOf(file)) }.onFailure { controller.inputFailure(it.message ?: "添付できません。") }
            },
            onClose = { camera = false },
        )
    }
    // Joins the current draft and the recognized text with one space after dropping blank parts.
    // For example, draft "" plus "明日" gives "明日", and draft "a" plus "b" gives "a b".
    if (voice) {
        AndroidAiVoiceDialog(
            onResult = { text -> voice = false; controller.setDraft(listOf(state.draft, text).filter { it.isNotBlank() }.joinToString(" ")) },
            onClose = { voice = false },
        )
    }
}

@Composable
private fun Conversation(state: AiState, controller: PersonalAiController, modifier: Modifier) {
    // Only user and assistant messages are listed; messages with any other role never appear.
    val shown = state.messages.filter { it.role == "user" || it.role == "assistant" }
    val list = rememberLazyListState()
    // Runs again whenever the reveal target or the number of shown messages changes. It scrolls to
    // the first shown message whose requestId equals revealRequestId, or otherwise to the newest
    // message.
    LaunchedEffect(state.revealRequestId, shown.size) {
        val target = shown.indexOfFirst { it.requestId != null && it.requestId == state.revealRequestId }
        if (target >= 0) list.scrollToItem(target) else if (shown.isNotEmpty()) list.scrollToItem(shown.lastIndex)
    }
    LazyColumn(modifier.fillMaxWidth().testTag("ai-messages"), list, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!state.connected) item {
            Text(state.stage, style = MaterialTheme.typography.bodySmall)
            Button(PersonalAiWorkspaceOpenSettings(controller), enabled = !state.busy, content = ConnectChatGptButtonLabel)
        }
        // Message ids are used as list keys, so they must be unique among the shown messages;
        // LazyColumn rejects duplicate keys.
        items(shown, key = { it.id }) { message ->
            if (message.role == "user") {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Column(Modifier.padding(12.dp)) {
                        Text(message.text)
                        if (message.attachments.isNotEmpty()) {
                            // The attachment names are joined with joinToString's default ", "
                            // separator.
                            Text("添付：" + message.attachments.joinToString { it.name }, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            } else AiRequestCard(message, state, controller)
        }
        // Each option button sends its option text directly as the next request.
        state.question?.let { question ->
            item {
                Column {
                    Text(question.question, style = MaterialTheme.typography.titleSmall)
                    question.options.forEach { option ->
                        OutlinedButton({ controller.send(option) }, enabled = !state.busy) { Text(option) }
                    }
                }
            }
        }
        // The "image-" prefix keeps image keys apart from message ids in the same LazyColumn.
        if (state.images.isNotEmpty()) items(state.images, key = { "image-" + it.id }) { image -> GeneratedFile(image, state, controller) }
        // The answer is shown as an error only when stage equals one of these two exact strings
        // and the answer is not blank.
        if (state.stage in setOf("失敗", "結果不明") && state.answer.isNotBlank()) item {
            Text(state.answer, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun WorkBar(state: AiState, controller: PersonalAiController) {
    // The busy state takes precedence over uiWaiting; when neither is set, the bar renders nothing
    // and takes no space.
    if (state.busy) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(state.stage, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(PersonalAiWorkspaceCancel(controller), content = AbortRunningButtonLabel)
        }
    } else if (state.uiWaiting) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(state.stage, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(PersonalAiWorkspaceCancelSheet(controller), content = AbortButtonLabel)
            Button(PersonalAiWorkspaceInspectUiResult(controller), content = FinishScreenOperationButtonLabel)
        }
    }
}

@Composable
private fun Composer(state: AiState, controller: PersonalAiController, showAttachments: () -> Unit) {
    val context = LocalContext.current
    // Below API 33, notifications need no runtime permission, so they count as allowed. The check
    // runs once per composition entry, and afterwards only the launcher result updates the value.
    var allowed by remember {
        mutableStateOf(Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    Column {
        if (state.inputError.isNotBlank()) Text(state.inputError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        if (state.attachments.isNotEmpty() || state.references.isNotEmpty()) {
            TextButton(showAttachments) { Text("添付・参照 ${state.attachments.size + state.references.size}件") }
        }
        OutlinedTextField(state.draft, controller::setDraft, Modifier.fillMaxWidth().testTag("ai-draft"), label = { Text("AIへの依頼") }, maxLines = 6, enabled = !state.busy)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The attach and camera buttons stop at 5 attachments. References are not counted
            // toward this cap.
            TextButton({ controller.input("attach") }, enabled = !state.busy && state.attachments.size < 5, content = attachLabel)
            TextButton({ controller.input("camera") }, enabled = !state.busy && state.attachments.size < 5, content = takePhotoLabel)
            TextButton({ controller.input("voice") }, enabled = !state.busy, content = voiceInputLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(state.web, PersonalAiWorkspaceChooseWeb(controller), enabled = !state.busy)
            Text("Web", Modifier.weight(1f))
            // Sending requires a connected, idle state with no pending confirmation or welcome
            // dialog, and a draft of at most 16,000 characters. There must also be some content:
            // for example, a blank draft with one reference is ready, but a blank draft with
            // nothing attached is not.
            val ready = state.connected && !state.busy && !state.uiWaiting && state.confirmation == null && !state.welcome &&
                state.draft.length <= 16_000 && (state.draft.isNotBlank() || state.attachments.isNotEmpty() || state.references.isNotEmpty())
            // The draft is cleared right after send returns, whatever send did with it.
            Button({ controller.send(state.draft); controller.setDraft("") }, enabled = ready, content = AskAiButtonLabel)
        }
        if (!allowed) TextButton({ permission.launch(Manifest.permission.POST_NOTIFICATIONS) }, content = AllowNotificationsButtonLabel)
    }
}

@Composable
private fun GeneratedFile(image: AiImage, state: AiState, controller: PersonalAiController) {
    val context = LocalContext.current
    // Keyed on image.id, so an earlier image's error does not carry over to another image shown in
    // this slot.
    val failure = remember(image.id) { mutableStateOf<String?>(null) }
    // Restarts the loader when the image id or its png size changes. loaded stays null until the
    // loader sets it, and that keeps the device-save button disabled.
    val loaded by produceState<AiImage?>(null, image.id, image.png.size) { AiArtifactLoader(controller, image, failure)(this) }
    // The document is created with the image's MIME type. The callback reads loaded at the moment
    // the file is chosen; a cancelled chooser gives a null uri, and nothing is written.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(image.mime)) { uri ->
        val bytes = loaded?.png
        if (uri != null && bytes != null) controller.saveLocal(image) {
            (context.contentResolver.openOutputStream(uri, "w") ?: error("保存先を開けません。")).use { it.write(bytes) }
        }
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(Modifier.padding(12.dp)) {
            Text(image.name, style = MaterialTheme.typography.titleSmall)
            if (image.saved.isNotBlank()) Text(image.saved, style = MaterialTheme.typography.bodySmall)
            failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ saver.launch(image.name) }, enabled = loaded != null && !state.busy, content = SaveToDeviceButtonLabel)
                OutlinedButton({ controller.openImageFolders(image) }, enabled = !state.busy, content = SaveToXdriveButtonLabel)
            }
        }
    }
}

@Composable
private fun ImageFolders(folders: AiImageFolders, state: AiState, controller: PersonalAiController) {
    // The confirm button requires the current folder to have a "file_id" entry; getValue throws if
    // it is missing.
    AlertDialog(
        onDismissRequest = PersonalAiCloseImageFolders(controller),
        confirmButton = {
            Button({ controller.saveGenerated(folders.image, folders.folder.getValue("file_id").jsonPrimitive.content) }, enabled = !state.busy, content = SaveToFolderButtonLabel)
        },
        dismissButton = { TextButton(PersonalAiCloseImageFolders(controller), content = FolderPickerCloseButtonLabel) },
        title = SaveDestinationTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Shows the last element of the folder's "path" array, or "ドライブ" when the path is
                // missing or empty. For example, a path of ["A","B"] shows "B".
                fun name(folder: JsonObject) = folder["path"]?.jsonArray?.lastOrNull()?.jsonPrimitive?.content ?: "ドライブ"
                // The breadcrumb lists the parents in order, followed by the current folder.
                Text((folders.parents + folders.folder).joinToString(" › ", transform = ::name), style = MaterialTheme.typography.bodySmall)
                // Going up opens the last parent and drops it from the chain. For example, parents
                // [root, A] with folder B opens A with parents [root].
                if (folders.parents.isNotEmpty()) {
                    TextButton(
                        { controller.openImageFolders(folders.image, folders.parents.lastOrNull(), folders.parents.dropLast(1)) },
                        enabled = !state.busy,
                        content = ParentFolderButtonLabel,
                    )
                }
                // Opening a child appends the current folder to the parents, so the chain always
                // leads from the root to the open folder.
                folders.children.forEach { child ->
                    TextButton({ controller.openImageFolders(folders.image, child, folders.parents + folders.folder) }, enabled = !state.busy) {
                        Text("▸ " + name(child))
                    }
                }
            }
        },
    )
}
