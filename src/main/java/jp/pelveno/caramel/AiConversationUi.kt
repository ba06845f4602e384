/*
 * Renders the conversation screen of the personal AI assistant in Compose: a history bar for saved
 * sessions, input tools for attachments and references, a small Markdown renderer, and a card that
 * tracks a request's progress. Every composable reads an AiState snapshot and sends user actions
 * to PersonalAiController. None of them changes AiState directly. Local remembered state covers
 * only view concerns: whether the menu is open, whether the delete dialog is showing, how many
 * sessions are listed, whether operation details are visible, and a clock tick. AiRequestCard
 * passes message text to AiMarkdown. AiMarkdown renders each parsed block and hands inline text to
 * the private AiInlineText.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.delay

/**
 * Lists saved sessions in a dropdown and offers new-conversation and delete actions. When
 * historyError is set, the save-status line is replaced by the error and by retry and close
 * actions. Every button here is disabled while state.busy is true.
 */
@Composable
fun AiHistoryBar(state: AiState, controller: PersonalAiController) {
    val menu = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // Caps how many sessions the menu lists, growing by 20 per "show more" tap. For example, with
    // 45 sessions the list shows 20, then 40, then 45; at that point shown is 60, which is not
    // below 45, so the button disappears. The value is kept across recompositions and is not reset
    // when the menu closes.
    val shown = remember { mutableStateOf(20) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box {
                OutlinedButton(onClick = { menu.value = true }, enabled = !state.busy) {
                    Text("履歴")
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false }
                ) {
                    // Closes the menu before opening the chosen conversation, so the dropdown does
                    // not stay open over the newly loaded session.
                    state.sessions.take(shown.value).forEach { item ->
                        TextButton(
                            onClick = {
                                menu.value = false
                                controller.openConversation(item.id)
                            }
                        ) {
                            // A check mark marks the entry whose id equals state.sessionId. Titles
                            // are cut to 36 characters so long titles do not widen the menu.
                            val current = if (item.id == state.sessionId) "✓ " else ""
                            Text(current + item.title.take(36))
                        }
                    }
                    if (shown.value < state.sessions.size) {
                        TextButton(onClick = { shown.value += 20 }) { Text("さらに表示") }
                    }
                    // Shows a placeholder line instead of an empty menu when no sessions exist.
                    if (state.sessions.isEmpty()) {
                        Text(
                            "保存済みの会話はありません",
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
            }
            // Starting a new conversation is blocked while historyError is non-empty. The user
            // must go through the retry or close buttons below instead.
            TextButton(
                onClick = { controller.newConversation() },
                enabled = !state.busy && state.historyError.isEmpty()
            ) { Text("新しい会話") }
            // Requires a non-empty sessionId. The tap only raises the confirmation dialog;
            // deleting happens when the user confirms there.
            TextButton(
                onClick = { confirmDelete.value = true },
                enabled = !state.busy && state.sessionId.isNotEmpty()
            ) { Text("削除") }
        }
        if (state.historyError.isNotEmpty()) {
            Text(
                state.historyError,
                color = MaterialTheme.colorScheme.error
            )
            Row {
                TextButton(
                    onClick = { controller.retrySave() },
                    enabled = !state.busy
                ) { Text("再試行") }
                // Passes true to newConversation, unlike the top button, which calls it with no
                // argument.
                TextButton(
                    onClick = { controller.newConversation(true) },
                    enabled = !state.busy
                ) { Text("この会話を閉じる") }
            }
        } else {
            // A non-null savedAt selects the "saved encrypted on this device" label; otherwise it
            // shows the plain "conversation on this device" label.
            Text(
                if (state.savedAt != null) "この端末に暗号化して保存済み" else "この端末の会話",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // The dialog sits outside the Column. Confirm, cancel and dismiss all clear the flag, and only
    // confirm calls deleteConversation.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                Button(onClick = {
                    confirmDelete.value = false
                    controller.deleteConversation()
                }) { Text("削除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text("キャンセル") }
            },
            title = { Text("この会話を削除しますか？") },
            text = {
                Text("選択中の会話をこの端末から削除します。復元はできません。")
            }
        )
    }
}

/**
 * Offers input actions, removable chips for current attachments and references, and the latest
 * input error. The controller receives fixed keys such as "attach" or "camera" through input().
 */
@Composable
fun AiInputTools(state: AiState, controller: PersonalAiController) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Attach and camera are disabled once five attachments are present. Voice and
            // selection editing have no such limit.
            TextButton(
                onClick = { controller.input("attach") },
                enabled = !state.busy && state.attachments.size < 5
            ) { Text("添付") }
            TextButton(
                onClick = { controller.input("camera") },
                enabled = !state.busy && state.attachments.size < 5
            ) { Text("撮影") }
            TextButton(
                onClick = { controller.input("voice") },
                enabled = !state.busy
            ) { Text("音声") }
            TextButton(
                onClick = controller::useSelection,
                enabled = !state.busy
            ) { Text("選択範囲の編集") }
        }
        // The chip row is composed only when there is at least one attachment or reference.
        // Tapping a chip removes that item by id, and names are cut to 30 characters.
        if (state.attachments.isNotEmpty() || state.references.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                state.attachments.forEach { item ->
                    OutlinedButton(
                        onClick = { controller.removeAttachment(item.id) },
                        enabled = !state.busy
                    ) { Text(item.name.take(30) + " ×") }
                }
                state.references.forEach { item ->
                    OutlinedButton(
                        onClick = { controller.removeReference(item.id) },
                        enabled = !state.busy
                    ) { Text("参照：" + item.name.take(30) + " ×") }
                }
            }
        }
        // Uses isNotBlank, so an error made only of whitespace is not shown.
        if (state.inputError.isNotBlank()) {
            Text(
                state.inputError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Turns the segments from aiMarkdownInline into one AnnotatedString with a style per segment kind.
 * Link segments carry a "url" annotation so a tap on them can open the address.
 */
@Composable
private fun AiInlineText(
    value: String,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    heading: Int = 0
) {
    val uriHandler = LocalUriHandler.current
    val color = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    // Cached on value, colors and bold. heading is not a key because it affects only textStyle,
    // which is computed outside this block.
    val text = remember(value, color, accent, bold) {
        buildAnnotatedString {
            // The bold style is pushed before the segments and popped after the loop, so every
            // segment nests inside it. This is how table headers and headings become bold.
            if (bold) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            aiMarkdownInline(value).forEach { segment ->
                val style = when (segment.kind) {
                    "bold" -> SpanStyle(fontWeight = FontWeight.Bold)
                    "italic" -> SpanStyle(fontStyle = FontStyle.Italic)
                    "code" -> SpanStyle(
                        fontFamily = FontFamily.Monospace,
                        background = accent.copy(alpha = .08f)
                    )
                    "link" -> SpanStyle(
                        color = accent,
                        textDecoration = TextDecoration.Underline
                    )
                    "strike" -> SpanStyle(textDecoration = TextDecoration.LineThrough)
                    else -> SpanStyle(color = color)
                }
                // Each segment pushes its style, then an optional annotation, and pops them in
                // reverse order. This keeps the stack balanced, so the next segment starts from
                // the outer style only. Unknown kinds fall to the else branch and render as plain
                // onSurface text.
                pushStyle(style)
                val url = segment.url
                if (url != null) pushStringAnnotation("url", url)
                append(segment.text)
                if (url != null) pop()
                pop()
            }
            if (bold) pop()
        }
    }
    // Levels 1–3 map to shrinking title styles; any other level, including the default 0, uses
    // bodyLarge. The color is copied in so plain text matches the span colour.
    val textStyle = when (heading) {
        1 -> MaterialTheme.typography.headlineSmall
        2 -> MaterialTheme.typography.titleLarge
        3 -> MaterialTheme.typography.titleMedium
        else -> MaterialTheme.typography.bodyLarge
    }.copy(color = color)
    ClickableText(
        text = text,
        modifier = modifier,
        style = textStyle,
        onClick = { offset ->
            text.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                // Looks up a "url" annotation covering the tapped character. runCatching swallows
                // any failure from openUri, so a link that cannot be opened does nothing instead
                // of throwing.
                runCatching { uriHandler.openUri(it.item) }
            }
        }
    )
}

/**
 * Parses the text into blocks once per distinct text and renders each block by its kind. Any kind
 * not listed is drawn as a plain paragraph.
 */
@Composable
fun AiMarkdown(text: String) {
    val blocks = remember(text) { aiMarkdownBlocks(text) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        blocks.forEach { block ->
            when (block.kind) {
                "code" -> Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .06f)
                ) {
                    SelectionContainer {
                        Text(
                            block.text,
                            modifier = Modifier.fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(12.dp),
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                "quote" -> Surface(
                    color = MaterialTheme.colorScheme.primary.copy(alpha = .05f)
                ) {
                    AiInlineText(
                        "▎ " + block.text,
                        modifier = Modifier.padding(8.dp)
                    )
                }
                "list" -> AiInlineText(
                    block.text,
                    modifier = Modifier.padding(start = (8 + block.level).dp)
                )
                "table" -> Column(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    block.rows.forEachIndexed { rowIndex, row ->
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { cell ->
                                Surface(
                                    modifier = Modifier.width(180.dp).padding(1.dp),
                                    color = if (rowIndex == 0) {
                                        MaterialTheme.colorScheme.primary.copy(alpha = .09f)
                                    } else {
                                        MaterialTheme.colorScheme.onSurface.copy(alpha = .03f)
                                    }
                                ) {
                                    AiInlineText(
                                        cell,
                                        modifier = Modifier.padding(8.dp),
                                        bold = rowIndex == 0
                                    )
                                }
                            }
                        }
                    }
                }
                "heading" -> AiInlineText(
                    block.text,
                    modifier = Modifier.padding(top = 6.dp),
                    bold = true,
                    heading = block.level
                )
                "rule" -> Divider(
                    modifier = Modifier.padding(vertical = 6.dp)
                )
                else -> AiInlineText(block.text)
            }
        }
    }
}

/**
 * Shows one chat message. If it belongs to a request, a status panel comes first, with title,
 * elapsed time, progress bar, operation log and recovery buttons. The Markdown body, a copy button
 * and a list of created files follow.
 */
@Composable
fun AiRequestCard(
    message: AiChatMessage,
    state: AiState,
    controller: PersonalAiController
) {
    val details = remember(message.id) { mutableStateOf(false) }
    // Keyed on message.id, so a card reused for another message starts a fresh clock and a
    // collapsed details view.
    val nowTicker = remember(message.id) { mutableStateOf(System.currentTimeMillis()) }
    // Refreshes the elapsed-time clock once a second while the request is active.
    LaunchedEffect(message.id, message.phase) {
        // Only running and executing phases tick. The effect is keyed on phase, so leaving those
        // phases cancels the loop. Leaving composition also stops it.
        if (!setOf("running", "executing").contains(message.phase)) return@LaunchedEffect
        while (true) {
            nowTicker.value = System.currentTimeMillis()
            delay(1000)
        }
    }
    val clipboard = LocalClipboardManager.current
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The status panel needs a requestId. The text and file sections below are shown
        // regardless.
        if (message.requestId != null) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = .06f)
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // For running or executing, the live state.stage is shown only when this
                    // message's request is the one AiState tracks; others show a generic
                    // "processing" label. Completed requests with any failed or unconfirmed
                    // operation get a "partly unfinished" label. Any phase not listed falls to the
                    // failure label.
                    val title = when (message.phase) {
                        "running" -> if (message.requestId == state.requestId) state.stage else "処理中"
                        "completed" -> if (message.operations.any {
                                setOf("failed", "unconfirmed").contains(it.status)
                            }) "完了（一部未完了・要確認）" else "完了"
                        "paused" -> "続行待ち"
                        "incomplete" -> "未完了"
                        "attention" -> "回答・確認待ち"
                        "unconfirmed" -> "結果の確認が必要"
                        "executing" -> if (message.requestId == state.requestId) state.stage else "処理中"
                        "cancelled" -> "中断"
                        else -> "失敗"
                    }
                    // Only the unconfirmed, incomplete and error phases are drawn in the error
                    // colour; everything else uses primary.
                    val summaryColor = when (message.phase) {
                        "unconfirmed", "incomplete", "error" ->
                            MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.primary
                    }
                    Text(
                        title,
                        color = summaryColor,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Uses endedAt when set and the ticker otherwise. coerceAtLeast(0) keeps a
                    // clock earlier than startedAt from showing negative time. Integer division
                    // truncates, so 12,999 ms shows as 12 seconds. Without endedAt and outside the
                    // ticking phases, the value stays at the last tick.
                    val elapsed = ((message.endedAt
                        ?: nowTicker.value) - message.startedAt).coerceAtLeast(0) / 1000
                    Text(
                        "経過 ${elapsed}秒",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (setOf("running", "executing").contains(message.phase)) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Operations whose status is neither completed nor one of the three unresolved
                    // ones are counted in neither total. So completed plus unresolved can be less
                    // than the list size.
                    val completed = message.operations.count { it.status == "completed" }
                    val unresolved = message.operations.count {
                        setOf("failed", "unconfirmed", "confirmation").contains(it.status)
                    }
                    if (message.operations.isNotEmpty()) {
                        // Toggles the per-operation list. The summary button appears only when
                        // there is at least one operation.
                        TextButton(onClick = { details.value = !details.value }) {
                            Text(
                                "実行記録 ${message.operations.size}件 · " +
                                    "完了 $completed · 要確認 $unresolved"
                            )
                        }
                    }
                    if (details.value) {
                        // Maps status to an icon: ✓ for done, ! for failed, ? for awaiting
                        // confirmation, and … for anything else.
                        message.operations.forEach { step ->
                            val icon = when (step.status) {
                                "completed" -> "✓"
                                "failed" -> "!"
                                "unconfirmed", "confirmation" -> "?"
                                else -> "…"
                            }
                            // An empty summary is shown as "in progress".
                            Text(
                                "$icon ${PersonalAiController.actionLabel(step.name)}：" +
                                    step.summary.ifEmpty { "処理中" },
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Appears for interrupted messages and asks the controller to check the
                    // workbook for changes made by this message.
                    if (message.interrupted) {
                        OutlinedButton(
                            onClick = { controller.checkInterrupted(message.id) },
                            enabled = !state.busy
                        ) { Text("ブックの変更を確認する") }
                    }
                    // Continue needs both the paused phase and state.canContinue.
                    if (message.phase == "paused" && state.canContinue) {
                        OutlinedButton(
                            onClick = controller::continueRequest,
                            enabled = !state.busy
                        ) { Text("続行") }
                    }
                }
            }
        }
        if (message.text.isNotBlank()) {
            AiMarkdown(message.text)
            // Copies the raw Markdown source, not the rendered text.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(message.text))
            }) { Text("コピー") }
        }
        // Lists created file names joined by joinToString's default comma separator.
        if (message.images.isNotEmpty()) {
            Text(
                "作成したファイル：" + message.images.joinToString { it.name },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
