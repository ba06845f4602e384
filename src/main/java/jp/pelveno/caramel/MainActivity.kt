package jp.pelveno.caramel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Without a RowScope receiver, this cannot fill a button's content slot directly.
 */
internal val updateAppLabel: @Composable () -> Unit = { Text("アプリの更新") }

internal val mainActivityCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }

internal val laterLabel: @Composable RowScope.() -> Unit = { Text("あとで") }

class MainActivity : ComponentActivity() {
  internal val controller: FileController by lazy { ViewModelProvider(this)[FileController::class.java] }

  private val credentials: CredentialManager by lazy { CredentialManager.create(this) }
  internal val updates = AndroidUpdates()
  internal var availableUpdate by mutableStateOf<AndroidRelease?>(null)
  private var notificationSettings by mutableStateOf(false)
  internal var aiNotificationTarget by mutableStateOf<Pair<String, String>?>(null)
  private var updateBusy by mutableStateOf(false)
  private var updateMessage by mutableStateOf<String?>(null)
  private var updateStatusOpen by mutableStateOf(false)
  private var pendingUpdatePermission: AndroidRelease? = null
  /**
   * The callback clears the remembered release before checking, so a later return from settings
   * cannot install it a second time. If permission is still missing, the status dialog opens only
   * when no update dialog is showing, because the update dialog already shows updateMessage.
   */
  private val installPermission =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      val release = pendingUpdatePermission
      pendingUpdatePermission = null
      if (release != null && packageManager.canRequestPackageInstalls()) {
        installUpdate(release)
      } else if (release != null) {
        updateMessage = "更新の許可は端末の設定から変更できます。"
        updateStatusOpen = availableUpdate == null
      }
    }

  /**
   * The entry is held in the view model, not in this activity. Clearing it first means each picked
   * location is used once. A cancelled picker or a missing entry reports cancelled=true to the AI.
   */
  private val saveDocument =
    registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
      val entry = controller.pendingSave
      controller.pendingSave = null
      if (uri != null && entry != null) {
        controller.save(entry, uri)
      } else {
        controller.ai.completeUi("ui_save_file", buildJsonObject { put("cancelled", JsonPrimitive(true)) }, false)
      }
    }
  /**
   * An empty selection counts as a cancel, the same as closing the picker.
   */
  private val selectDocuments =
    registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
      val folder = controller.pendingUpload
      controller.pendingUpload = null
      if (folder != null && uris.isNotEmpty()) {
        controller.upload(folder, uris)
      } else {
        controller.ai.completeUi("ui_upload_files", buildJsonObject { put("cancelled", JsonPrimitive(true)) }, false)
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    readAiNotification(intent)
    enableEdgeToEdge()
    clearLegacyAndroidUpdate(this)
    controller.aiUiAction = ::handleAiUiAction
    val actions = ScreenActions(
      audit = controller.audit::open,
      auditCheck = { lifecycleScope.launch { synchronizeAudit() } },
      registerUser = controller.invitations::open,
      manageRoles = controller.userRoles::open,
      feedback = { controller.feedback.open() },
      restoreLogin = { controller.restoreLogin(true) },
      signIn = ::signIn,
      scope = controller::selectScope,
      open = ::openEntry,
      back = controller::back,
      more = controller::more,
      refresh = controller::refresh,
      logout = ::logout,
      upload = ::upload,
      name = controller::showName,
      delete = controller::showDelete,
      destination = controller::chooseDestination,
      submitName = controller::submitName,
      confirmDelete = controller::confirmDelete,
      dismissPrompt = controller::dismissPrompt,
      dismissNotice = controller::dismissNotice,
      destinationOpen = controller::openDestination,
      destinationBack = controller::destinationBack,
      destinationMore = controller::destinationMore,
      destinationRetry = controller::retryDestination,
      destinationClose = controller::closeDestination,
      destinationConfirm = controller::confirmDestination,
      ancestor = controller::openAncestor,
      destinationAncestor = controller::destinationAncestor,
      select = controller::toggleSelection,
      selectAll = controller::selectAll,
      clearSelection = controller::clearSelection,
      selectionDestination = controller::transferSelection,
      selectionDelete = controller::deleteSelection,
      share = controller::requestShareLinks,
      copyShareLink = { link -> controller.copyShareLink(link, ::copyLink) },
      dismissShareLinks = controller::dismissShareLinks,
      trash = controller.resources::open,
      notificationSettings = { notificationSettings = true },
      settings = controller.driveSettings::open,
      manageShare = controller.sharing::open,
      ai = controller.ai::open,
      aiSettings = controller.ai::openSettings,
      checkUpdates = { checkUpdates() },
      preview = controller::showPreview,
      save = ::saveEntry,
      reloadFavorites = controller::reloadFavorites,
      toggleFavorite = controller::toggleFavorite,
      removeFavorite = controller::removeFavorite,
      openFavorite = controller::openFavorite,
      ancestorPath = controller::openAncestorPath,
    )
    setContent {
      // Keyed on account, AI session and target, so a target that arrives before login is opened
      // once a profile exists. It is cleared only after it has been opened.
      LaunchedEffect(controller.screen.profile?.accountId, controller.aiState.sessionId, aiNotificationTarget) {
        // 通知から開いた AI セッションを、ログイン済みなら表示する。
        revealAiNotification()
      }
      LaunchedEffect(controller.screen.profile?.accountId) {
        controller.favorites.reload()
        synchronizeAi()
      }
      val theme = controller.appearanceTheme
      CaramelTheme(
        darkTheme = when (theme) {
          "light" -> false
          "dark" -> true
          else -> isSystemInDarkTheme()
        },
      ) {
        CaramelScreen(
          controller.screen,
          actions.copy(auditEnabled = controller.auditState.enabled),
          controller.resources.state,
          controller.favorites.state,
        )
        PersonalAiDialog(controller.aiState, controller.ai)
        FeedbackDialog(controller.feedbackState, controller.feedback)
        LaunchedEffect(controller.screen.profile?.accountId) { controller.feedback.reset() }
        AuditDialog(controller.auditState, controller.audit)
        // Both the opened flag and the admin role are required. A role change hides the dialog
        // even if it is still marked open.
        if (controller.invitations.state.opened && controller.screen.profile?.role == "admin") {
          InvitationDialog(controller.invitations)
        }
        if (controller.userRoles.state.opened && controller.screen.profile?.role == "admin") {
          UserRolesDialog(controller.userRoles)
        }
        if (updateStatusOpen) {
          AlertDialog(
            onDismissRequest = { if (!updateBusy) updateStatusOpen = false },
            confirmButton = { TextButton(onClick = { updateStatusOpen = false }, enabled = !updateBusy, content = mainActivityCloseLabel) },
            title = updateAppLabel,
            text = { Text(updateMessage ?: "更新を確認しています。") },
          )
        }
        // The trash state is refreshed whenever the scope context changes.
        LaunchedEffect(controller.screen.scope?.context) { refreshResources() }
        if (controller.resources.state.opened) {
          TrashDialog(controller.resources, controller.screen.scope?.accessMode == "write")
        }
        if (notificationSettings && controller.screen.profile != null) {
          NotificationSettings(controller) { notificationSettings = false }
        }
        if (controller.sharing.state.file != null) {
          SharingDialog(controller.sharing, controller.sharing::dismiss)
        }
        if (controller.driveSettings.state.opened) {
          DriveSettingsDialog(controller.driveSettings, controller.driveSettings::dismiss)
        }
        controller.preview?.let { FilePreviewDialog(it, controller::closePreview, ::saveEntry) }
        availableUpdate?.let { release ->
          AlertDialog(
            onDismissRequest = { if (!updateBusy) availableUpdate = null },
            confirmButton = {
              TextButton(
                onClick = { installUpdate(release) },
                enabled = !updateBusy && !controller.screen.busy,
              ) { Text(if (updateBusy) "取得中…" else "更新する") }
            },
            dismissButton = { TextButton(onClick = { availableUpdate = null }, enabled = !updateBusy, content = laterLabel) },
            title = { Text("Caramel ${release.versionName} の更新") },
            text = { Text(updateMessage ?: "新しい版をダウンロードして更新できます。") },
          )
        }
      }
    }
    // Login is restored after the content is set. The update check on start is silent.
    controller.restoreLogin()
    checkUpdates(false)
  }

  private fun handleAiUiAction(name: String, arguments: JsonObject) {
    if (name in setOf("ui_save_file", "ui_preview_file", "ui_share_file")) {
      // The key set must be exactly {file_id}. Extra or missing keys throw
      // IllegalArgumentException.
      require(arguments.keys == setOf("file_id"))
      val fileId = (arguments.getValue("file_id") as JsonPrimitive).content
      // error() throws when the id no longer resolves to an entry.
      val entry = controller.aiEntry(fileId) ?: error("対象が変わりました。")
      when (name) {
        "ui_save_file" -> saveEntry(entry)
        "ui_preview_file" -> controller.showPreview(entry)
        else -> controller.sharing.open(entry)
      }
    } else {
      if (name == "ui_feedback") {
        // Both feedback keys are optional, and no other key is allowed. The defaults below are ""
        // and "inquiry".
        require(arguments.keys.all { it in setOf("content", "category") })
      } else {
        require(arguments.isEmpty())
      }
      when (name) {
        "ui_open_trash" -> controller.resources.open()
        "ui_open_settings" -> controller.driveSettings.open()
        "ui_app_settings" -> notificationSettings = true
        "ui_check_updates" -> checkUpdates()
        "ui_upload_files" -> upload()
        "ui_feedback" -> controller.feedback.open(
          (arguments["content"] as? JsonPrimitive)?.content ?: "",
          (arguments["category"] as? JsonPrimitive)?.content ?: "inquiry",
        )
        "ui_manage_users" -> {
          // check() throws IllegalStateException for non-admins before the dialog opens.
          check(controller.screen.profile?.role == "admin")
          controller.userRoles.open()
          controller.ai.completeUi(name, buildJsonObject { put("opened", JsonPrimitive(true)) }, true)
        }
        "ui_manage_usage" -> {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://chatgpt.com/settings/usage")))
        }
      }
    }
  }

  /**
   * The busy flag drops overlapping checks. With manual=false no status dialog is shown, but a
   * found release still opens the update dialog.
   */
  private fun checkUpdates(manual: Boolean = true) {
    if (updateBusy) return
    updateBusy = true
    updateMessage = "更新を確認しています。"
    updateStatusOpen = manual
    lifecycleScope.launch {
      try {
        val release = withContext(Dispatchers.IO) { fetchRelease() }
        if (release != null) {
          // 最新版が見つかった時だけ、承認UIを開く。
          updateStatusOpen = false
          updateMessage = null
          availableUpdate = release
        } else {
          updateMessage = "Caramel ${BuildConfig.VERSION_NAME} は最新版です。"
        }
      } catch (_: Exception) {
        updateMessage = "更新を確認できませんでした。通信を確認して再度お試しください。"
      } finally {
        // This always runs, so a failed check does not leave the update buttons disabled.
        updateBusy = false
      }
    }
  }

  internal fun openEntry(entry: Entry) {
    // Taps are ignored while busy. Folders are opened, and any other entry toggles selection
    // instead.
    if (controller.screen.busy) return
    if (entry.kind == "folder") {
      controller.open(entry)
      return
    }
    controller.toggleSelection(entry)
  }

  private fun readAiNotification(value: Intent?) {
    // Both extras are required. A missing one leaves any earlier target in place.
    val sessionId = value?.getStringExtra("ai_session") ?: return
    val requestId = value.getStringExtra("ai_request") ?: return
    val accepted =
      runCatching {
        // The round trip accepts only the canonical lowercase form. For example, "1-2-3-4-5"
        // parses, but it prints as "00000001-0002-0003-0004-000000000005", so it is rejected.
        // Uppercase input is rejected too.
        UUID.fromString(sessionId).toString() == sessionId &&
          UUID.fromString(requestId).toString() == requestId
      }
        .getOrDefault(false)
    if (accepted) aiNotificationTarget = sessionId to requestId
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Later reads of intent see this notification rather than the launch intent.
    setIntent(intent)
    readAiNotification(intent)
  }

  override fun onStart() {
    super.onStart()
    controller.personalAiRuntime.foreground = true
  }

  override fun onStop() {
    controller.personalAiRuntime.foreground = false
    super.onStop()
  }

  internal fun saveEntry(entry: Entry) {
    if (controller.screen.busy || !entry.canDownload) return
    controller.pendingSave = entry
    // Slashes and control characters become "_" and the name is cut to 180 characters. For
    // example, "a/b\n.txt" becomes "a_b_.txt".
    saveDocument.launch(entry.name.replace(Regex("[\\/\\x00-\\x1F]"), "_").take(180))
  }

  internal fun copyLink(url: String) {
    val clip = ClipData.newPlainText("Caramel 共有リンク", url)
    clip.description.extras = PersistableBundle().apply {
      // This extra marks the clip as sensitive, so the system clipboard preview hides the link.
      putBoolean("android.content.extra.IS_SENSITIVE", true)
    }
    getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
  }

  internal fun upload() {
    val folder = controller.screen.listing?.folder ?: return
    // Upload needs an open listing whose folder allows create_file, and the screen must not be
    // busy.
    if (controller.screen.busy || !folder.can("create_file")) return
    controller.pendingUpload = folder
    selectDocuments.launch(arrayOf("*/*"))
  }

  internal fun signIn() {
    if (!controller.beginSignIn()) return
    lifecycleScope.launch {
      try {
        val challenge = controller.challenge()
        val option = GetSignInWithGoogleOption.Builder(BuildConfig.GOOGLE_WEB_CLIENT_ID)
          .setNonce(challenge.nonce)
          .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = credentials.getCredential(this@MainActivity, request)
        // Only a Google ID token credential is accepted. Any other type falls through to the
        // generic handler as an IOException.
        val credential = response.credential as? CustomCredential
          ?: throw IOException("credential_type")
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
          throw IOException("credential_type")
        }
        val token = GoogleIdTokenCredential.createFrom(credential.data).idToken
        controller.signedIn(challenge, token)
      } catch (_: GetCredentialCancellationException) {
        controller.signInFailed()
      } catch (exception: CancellationException) {
        controller.signInFailed()
        throw exception
      } catch (exception: NoCredentialException) {
        controller.signInFailed()
        controller.notice(
          "利用できるGoogleアカウントが見つかりませんでした。端末のアカウント設定を確認してください。",
          true,
        )
      } catch (exception: GetCredentialException) {
        // Only the exception type is logged, not its message.
        Log.w("CaramelAuth", "Google認証を取得できません: ${exception.type}")
        controller.signInFailed()
        controller.notice(
          "Googleログインを開始できませんでした。接続とアカウントを確認してください。",
          true,
        )
      } catch (exception: Exception) {
        // Any other failure is passed to the controller with the exception attached.
        controller.signInFailed(exception)
      }
    }
  }

  internal fun logout() {
    // A false return means no logout happened, so stored credentials are left alone.
    if (!controller.logout()) return
    lifecycleScope.launch {
      try {
        credentials.clearCredentialState(ClearCredentialStateRequest())
      } catch (_: Exception) {
        // 認証情報の消去に失敗しても無視する。
      }
    }
  }

  private fun installUpdate(release: AndroidRelease) {
    if (updateBusy || controller.screen.busy) return
    // Without install permission, the release is remembered and system settings open. The result
    // callback resumes the install.
    if (!packageManager.canRequestPackageInstalls()) {
      pendingUpdatePermission = release
      installPermission.launch(
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
      )
      return
    }
    updateBusy = true
    updateMessage = null
    lifecycleScope.launch {
      try {
        // Download and install preparation run off the main thread. The release size is passed
        // along with the file.
        val file = withContext(Dispatchers.IO) { downloadUpdate(release) }
        val confirmation = withContext(Dispatchers.IO) { installConfirmation(file, release) }
        // 画面が再開状態になってからインストール画面を開く。
        lifecycle.withResumed { WithResumedAction(this@MainActivity, confirmation)() }
      } catch (exception: CancellationException) {
        // Cancellation is rethrown rather than shown as a failure. The finally block still clears
        // updateBusy.
        throw exception
      } catch (_: Exception) {
        updateMessage = "更新を開始できませんでした。接続・空き容量・インストール許可を確認してください。"
        // As in the permission callback, the status dialog is used only when no update dialog can
        // show the message.
        updateStatusOpen = availableUpdate == null
      } finally {
        updateBusy = false
      }
    }
  }
}
