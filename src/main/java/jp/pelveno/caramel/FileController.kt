/*
 * Holds the drive browser's screen state and turns user actions into API calls on coroutines.
 * Those actions include opening, paging, selecting, renaming, deleting, moving or copying, saving,
 * uploading, previewing, share links, and signing in and out. It also wires the personal AI,
 * audit, feedback, favorites and management controllers to the current token, profile and scope
 * through lambdas that read that state when called. The `generation` counter is captured before
 * each background job and compared afterwards, so results from a drive or account that has since
 * changed are dropped. `previewGeneration` and `destinationGeneration` do the same for the preview
 * and the destination picker. Most entry points return early while `screen.busy` is set.
 */
package jp.pelveno.caramel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import jp.pelveno.caramel.preview.PreviewKind
import jp.pelveno.caramel.preview.PreviewMediaReader
import jp.pelveno.caramel.preview.previewDocument
import jp.pelveno.caramel.preview.previewKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONObject

/** Drive state, API access, document-provider uploads, and short-lived preview lifetime. */
class FileController @JvmOverloads @Throws(
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class,
) constructor(
    application: Application,
    internal val api: CaramelApi = CaramelApi(),
    internal val loginStore: AndroidLoginStore = AndroidLoginStore(application),
) : AndroidViewModel(application) {

    /**
     * The job of the current busy operation. Each launch replaces it. Only logout and the two
     * signed-out paths cancel it, and the `busy` guard keeps two from being started together.
     */
    private var activeJob: Job? = null
    /**
     * Advanced by every `browseDestination` request and by `closeDestination`. The value taken at
     * launch is handed to `BrowseDestination` as its epoch.
     */
    internal var destinationGeneration = 0
    private var destinationJob: Job? = null
    /**
     * Epoch of the current account and drive. `selectScope`, leaving the drive in `back`, and
     * `logout` increment it. Async results, progress text, failures and the AI entry cache are
     * only applied while their captured value still equals it.
     */
    internal var generation = 0
    /**
     * Read lazily by the management controllers through lambdas, and set to null on logout.
     */
    internal var managementSession: ManagementSession? = null
    /**
     * Gives each notice a new increasing id, so `dismissNotice` only removes the notice it was
     * called for and not a newer one.
     */
    private var noticeSequence = 0L
    var pendingSave: Entry? = null
    var pendingUpload: Entry? = null
    /**
     * Volatile because the media reader's validity lambda may read it outside the main thread.
     * `closePreview` increments it so open readers and jobs see their epoch as stale.
     */
    @Volatile internal var previewGeneration = 0
    private var previewJob: Job? = null
    /**
     * Makes the automatic login restore run once. Later calls need `retry = true`.
     */
    private var restoreStarted = false
    internal var token: String? = null

    private val appearancePrefs = application.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    /**
     * Starts from the "theme" preference, falling back to "system" when it is missing. Only
     * `runAiSettingsAction` changes it, after the preference has been committed.
     */
    var appearanceTheme by mutableStateOf(appearancePrefs.getString("theme", "system") ?: "system")
        private set
    internal val resolver = application.contentResolver
    var screen by mutableStateOf(ScreenState())
        internal set
    val personalAiRuntime = AndroidPersonalAi(application)
    var aiState by mutableStateOf(AiState())
        private set
    /**
     * Throws until the UI replaces it. Every `ui_*` action in the list below forwards to whatever
     * function is assigned here at call time.
     */
    var aiUiAction: (String, JsonObject) -> Unit = { _, _ ->
        error("操作画面を開けません。")
    }
    /**
     * Folder and file entries returned by the AI's listing actions, keyed by id. They count only
     * while `aiEntryEpoch` equals `generation`, and -1 means no listing has been cached.
     */
    private val aiEntries = ConcurrentHashMap<String, Entry>()
    private var aiEntryEpoch = -1
    /**
     * Posts work to the main looper. The AI, audit and feedback controllers use it to run state
     * updates and cancellation there.
     */
    private val aiHandler = Handler(Looper.getMainLooper())
    val ai = PersonalAiController(
        personalAiRuntime,
        ::aiSnapshot,
        {
            // Capability lookup needs a signed-in token; without one it fails with `auth_required`
            // before any request is sent.
            val token = token ?: throw ApiFailure("auth_required")
            Json.parseToJsonElement(api.post("/v1/ai/capabilities", "{}", token)).jsonObject
        },
        ::executeAi,
        listOf(
            "ui_open_settings",
            "ui_open_trash",
            "ui_upload_files",
            "ui_save_file",
            "ui_preview_file",
            "ui_share_file",
            "ui_app_settings",
            "ui_check_updates",
            "ui_manage_usage",
            "ui_manage_users",
            "ui_feedback",
        ).associateWith { action -> { arguments: JsonObject -> aiUiAction(action, arguments) } },
        ::refresh,
        { action: () -> Unit -> aiHandler.post { action() } },
        { state: AiState -> aiState = state },
        ::saveAiImage,
        ::readAiReference,
        { start: AiSnapshot, id: String, valid: () -> Unit ->
            valid()
            // Builds a readable file source for the AI. It fails unless the snapshot is unchanged
            // since `start` and the id resolves through `aiEntry`. The entry must be a
            // downloadable file of 0 to 200 MiB (209,715,200 bytes).
            check(aiSnapshot() == start)
            val entry = aiEntry(id) ?: error("資料を一覧で確認してください。")
            val context = screen.scope?.context ?: error("scope_changed")
            val token = token ?: error("auth_required")
            require(entry.kind == "file" && entry.size in 0..200L * 1024 * 1024 && entry.canDownload) {
                "現在の権限ではこの資料を読み取れません。"
            }
            // Each ranged read re-checks validity before and after the fetch, so a scope change
            // during a long read aborts with an error instead of returning bytes.
            AiFileSource(id, entry.name, entry.mimeType, entry.size) { offset: Long, size: Int ->
                valid()
                val bytes = api.content(context, entry, offset, size, token)
                valid()
                bytes
            }
        },
        mapOf(
            "app_settings_read" to { arguments: JsonObject, valid: () -> Unit ->
                aiSettingsAction("read", arguments, valid)
            },
            "app_settings_update" to { arguments: JsonObject, valid: () -> Unit ->
                aiSettingsAction("update", arguments, valid)
            },
        ),
        { start: AiSnapshot, source: AiFileSource, arguments: JsonObject, valid: () -> Unit ->
            valid()
            // Inspection only attaches file details when the entry can still be found and its name
            // and size match the source. Otherwise `file` stays null and the request is built
            // without it.
            val current = aiEntry(source.id)?.takeIf {
                it.name == source.name && it.size == source.size
            }
            val file = current?.let {
                val context = start.context ?: error("scope_changed")
                aiInspectionFile(context, it.path, it.id, it.etag, it.size)
            }
            val request = aiInspectionRequest(source, arguments, file, valid)
            // The token is read again at send time rather than taken from the snapshot, and a
            // signed-out state fails with `auth_required`.
            val response = api.post(
                "/v1/ai/inspect",
                request.toString(),
                token ?: error("auth_required"),
                5_242_880,
            )
            valid()
            aiInspectionResponse(response)
        },
        { start: AiSnapshot, result: JsonObject ->
            if (aiSnapshot() == start) {
                // Applies an account change only while the snapshot is unchanged. A sign-out
                // cancels the active job, clears `busy`, and logs out. Any other result must carry
                // a profile for the same account.
                if (result["account_change"] == JsonPrimitive("signed_out")) {
                    activeJob?.cancel()
                    // `busy` is cleared first because `logout` returns false without doing
                    // anything while the screen is busy.
                    screen = screen.copy(busy = false)
                    logout()
                } else {
                    val profile = api.parseProfile(JSONObject(result.getValue("profile").toString()))
                    check(profile.accountId == start.account)
                    screen = screen.copy(profile = profile)
                    // A profile that is no longer admin closes the admin-only invitation and
                    // user-role dialogs.
                    if (profile.role != "admin") {
                        invitations.dismiss()
                        userRoles.dismiss()
                    }
                }
            }
        },
    )
    /**
     * Replaceable hook used by both settings tools. The map above calls through this property when
     * a tool runs, so a new assignment takes effect for later calls.
     */
    var aiSettingsAction: (String, JsonObject, () -> Unit) -> JsonElement = ::runAiSettingsAction
    var feedbackState by mutableStateOf(FeedbackState())
        private set
    var auditState by mutableStateOf(AuditState())
        private set
    /**
     * The audit owner is null unless both a profile and a token exist, pairing the account id with
     * its bearer token.
     */
    val audit = AuditController(
        { screen.profile?.let { profile -> token?.let { AuditOwner(profile.accountId, it) } } },
        { owner: AuditOwner, route: String, body: JsonObject ->
            Json.parseToJsonElement(api.post(route, body.toString(), owner.bearer, 33_554_432)).jsonObject
        },
        { action: () -> Unit -> aiHandler.post { action() } },
        { state: AuditState -> auditState = state },
    )
    /**
     * The feedback sender is built from the profile, and both requests fail with `auth_required`
     * when no token is held.
     */
    val feedback = FeedbackController(
        { screen.profile?.let { FeedbackSender(it.accountId, it.name, it.email) } },
        { payload: JsonObject ->
            Json.parseToJsonElement(
                api.post("/v1/feedback", payload.toString(), token ?: error("auth_required")),
            ).jsonObject
        },
        { id: String ->
            Json.parseToJsonElement(api.get("/v1/feedback/$id", token ?: error("auth_required"))).jsonObject
        },
        { action: () -> Unit -> aiHandler.post { action() } },
        { state: FeedbackState -> feedbackState = state },
        { result: JsonObject, success: Boolean -> ai.completeUi("ui_feedback", result, success) },
    )
    /**
     * Holds the one image relay that is running. A second generation while one is active fails the
     * `compareAndSet` check instead of running beside it.
     */
    private val activeImageRelay = AtomicReference<AiImageRelay?>()

    init {
        // Cancellation from the runtime is posted to the main thread before reaching the AI
        // controller.
        personalAiRuntime.interruptWork = { aiHandler.post { ai.cancel() } }
        personalAiRuntime.imageGenerator = { account, prompt, references, report ->
            val snapshot = aiSnapshot() ?: error("auth_required")
            check(snapshot.account == account)
            val token = token ?: error("auth_required")
            val relay = AiImageRelay { body ->
                Json.parseToJsonElement(
                    verifyUniqueJsonKeys(api.post("/v1/ai/images", body.toString(), token)),
                ).jsonObject
            }
            check(activeImageRelay.compareAndSet(null, relay))
            try {
                // Each relay step checks that the snapshot still equals the one taken at the
                // start, and aborts with `scope_changed` otherwise.
                relay.generate(prompt, { if (aiSnapshot() != snapshot) error("scope_changed") }, report, references)
            } finally {
                // Clears the slot only if it still holds this relay, so a finished run never
                // removes another run's relay.
                activeImageRelay.compareAndSet(relay, null)
            }
        }
        // Cancels whichever relay is active, and does nothing when none is.
        personalAiRuntime.cancelImage = { activeImageRelay.get()?.cancel() }
    }

    /**
     * Favorites read the scope context and token lazily, so they always see the current drive and
     * login.
     */
    val favorites = FavoritesController(viewModelScope, { screen.scope?.context }, { token }, FavoritesApi(api))
    val invitations = InvitationController(api, { managementSession }, { screen.profile })
    val userRoles = UserRolesController(
        api,
        { managementSession },
        { screen.profile },
        { updated: Profile ->
            screen = screen.copy(profile = updated)
            // When a user-role change demotes the current profile from admin, the invitation and
            // role dialogs are closed.
            if (updated.role != "admin") {
                invitations.dismiss()
                userRolesDismiss()
            }
        },
        {
            // Busy is cleared before `logout`, which refuses to run while busy.
            activeJob?.cancel()
            screen = screen.copy(busy = false)
            logout()
        },
    )
    /**
     * Sharing, drive settings and resources read the management session and scope through lambdas,
     * and are dismissed or cleared whenever the scope or login changes.
     */
    val sharing = SharingController(api, { managementSession }, { screen.scope })
    val driveSettings = DriveSettingsController(api, { managementSession }, { screen.scope })
    val resources = DriveResourcesController(api, { managementSession }, { screen.scope })
    var preview by mutableStateOf<FilePreviewState?>(null)
        internal set
    val notifications = DriveNotifications(application, NotificationApi(api))
    var notificationBusy by mutableStateOf(false)
        private set
    var notificationMessage by mutableStateOf<String?>(null)
        private set

    /** 入力と通知の読戻しが一致したときだけ端末設定を確定する。 */
    internal fun runAiSettingsAction(mode: String, arguments: JsonObject, valid: () -> Unit): JsonElement {
        valid()
        // Only these four keys are accepted. Any other key fails the requirement before anything
        // is read or written.
        require(arguments.keys.all { it in setOf("notifications", "showNames", "kinds", "theme") }) {
            "この端末の設定項目を確認してください。"
        }
        // Read mode must be called with no arguments at all.
        require(mode != "read" || arguments.isEmpty())
        if (mode == "update") {
            // Each missing field falls back to its current value, so a partial update keeps the
            // rest. For example, {"theme":"dark"} keeps every notification option and skips
            // `configure` below.
            val theme = arguments["theme"]?.jsonPrimitive?.content ?: appearanceTheme
            require(theme in setOf("system", "light", "dark")) {
                "外観はsystem・light・darkを指定してください。"
            }
            val current = notifications.options()
            val enabled = arguments["notifications"]?.jsonPrimitive?.boolean ?: current.enabled
            val showNames = arguments["showNames"]?.jsonPrimitive?.boolean ?: current.showNames
            // The given kinds replace the stored set as a whole; they are not merged with it.
            val kinds = arguments["kinds"]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: current.kinds
            val updated = current.copy(enabled, kinds, showNames)
            // Every kind must be a key of `notificationKinds`.
            require(updated.kinds.all { notificationKinds.containsKey(it) })
            val token = token ?: error("auth_required")
            val account = screen.profile?.accountId ?: error("auth_required")
            if (arguments.keys.any { it in setOf("notifications", "showNames", "kinds") }) {
                // Only enabling notifications needs the OS permission. Turning them off or
                // changing kinds while disabled does not.
                check(!updated.enabled || notifications.hasPermission()) {
                    "通知を有効にするには本人がOSの通知許可を選択してください。"
                }
                // Blocks the calling thread until the notification configuration finishes.
                runBlocking { notifications.configure(updated, token, account) }
            }
            // Validity and the notification readback are checked before the theme is written, so a
            // failed notification update leaves the stored theme unchanged.
            valid()
            check(notifications.options() == updated) { "通知設定の読戻しが一致しません。" }
            // The theme is written with a synchronous commit and must report success before the
            // in-memory theme changes.
            check(appearancePrefs.edit().putString("theme", theme).commit())
            appearanceTheme = theme
        }
        // The reply reflects the stored notification options after any write, in both read and
        // update modes.
        val options = notifications.options()
        return buildJsonObject {
            put("outcome", "committed")
            put("didWrite", mode == "update")
            put("notifications", options.enabled)
            put("showNames", options.showNames)
            put("kinds", JsonArray(options.kinds.map { JsonPrimitive(it) }))
            put("theme", appearanceTheme)
            put("supported", JsonArray(listOf("notifications", "showNames", "kinds", "theme").map { JsonPrimitive(it) }))
        }
    }

    /**
     * Reads a whole reference image from the drive for the AI, after the same snapshot, scope and
     * token checks used for file sources.
     */
    internal fun readAiReference(
        start: AiSnapshot,
        id: String,
        valid: () -> Unit,
    ): AiReferenceImage {
        valid()
        check(aiSnapshot() == start)
        val file = aiEntry(id) ?: error("参照画像を一覧で確認してください。")
        val context = screen.scope?.context ?: error("scope_changed")
        val token = token ?: error("auth_required")
        // Accepts downloadable files of 12 bytes to 16 MiB only.
        require(file.kind == "file" && file.size in 12..16_777_216L && file.canDownload)
        val output = ByteArrayOutputStream()
        var offset = 0L
        // Reads in ranges of at most 4,194,304 bytes and advances by the bytes actually returned.
        // A 10,000,000-byte file takes reads of 4,194,304, 4,194,304 and 1,611,392.
        while (offset < file.size) {
            valid()
            val bytes = api.content(context, file, offset, minOf(4_194_304L, file.size - offset).toInt(), token)
            // An empty chunk fails the requirement, so a server that returns nothing cannot keep
            // the loop running forever.
            require(bytes.isNotEmpty())
            output.write(bytes)
            offset += bytes.size
        }
        valid()
        return aiReferenceImage(file.name, output.toByteArray())
    }

    internal fun saveAiImage(
        start: AiSnapshot,
        image: AiImage,
        folderId: String,
        valid: () -> Unit,
        report: (String) -> Unit,
    ): JsonElement {
        valid()
        if (aiSnapshot() != start) error("scope_changed")
        val scope = screen.scope ?: error("scope_changed")
        val token = token ?: error("auth_required")
        // The target folder must be the listed folder or an entry resolved by `aiEntry`. Saving
        // also needs write access and the folder's `create_file` permission.
        val folder = screen.listing?.folder?.takeIf { it.id == folderId }
            ?: aiEntry(folderId)
            ?: error("保存先を一覧で確認してください。")
        if (scope.accessMode != "write" || folder.kind != "folder" ||
            !folder.can("create_file")
        ) {
            error("現在の権限ではこのフォルダーへ保存できません。")
        }

        // Walks every page of the folder, passing the returned cursor and snapshot id on each
        // request. Any name equal to the image's, ignoring case, stops the save before any upload
        // starts.
        var cursor: String? = null
        var snapshot: String? = null
        do {
            valid()
            val page = api.list(scope.context, folder.id, folder.path, token, cursor, snapshot)
            if (page.entries.any { it.name.equals(image.name, true) }) {
                error("同名のファイルがあります。上書きせず停止しました。")
            }
            cursor = page.nextCursor
            snapshot = page.snapshotId
        } while (cursor != null)
        // Filled only by the commit step, so it stays null if the upload ends without committing.
        var created: Entry? = null
        uploadAiPng(
            image,
            valid,
            report,
            { api.beginUpload(scope.context, folder, image.name, image.png.size.toLong(), token) },
            { ticket: String, offset: Int, bytes: ByteArray ->
                api.uploadChunk(scope.context, ticket, offset, bytes, token)
            },
            { ticket: String ->
                created = api.commitUpload(scope.context, folder, image.name, ticket, token)
            },
        )
        // A missing committed entry, or one whose size differs from the PNG's, is reported as
        // `outcome_unknown`.
        val entry = created ?: error("outcome_unknown")
        if (entry.size != image.png.size.toLong()) error("outcome_unknown")
        return buildJsonObject {
            put("saved", true)
            put("image_id", image.id)
            put("file_id", entry.id)
            put("path", JsonArray(entry.path.map { JsonPrimitive(it) }))
        }
    }

    /**
     * Captures who is signed in, the generation, the drive context, the current folder and the
     * selection. Null means signed out. Other code in this class compares snapshots with `==` to
     * detect changes while an AI step runs.
     */
    internal fun aiSnapshot(): AiSnapshot? {
        val profile = screen.profile ?: return null
        if (token == null) return null
        // The context is converted to a string and parsed again, giving a `JsonObject` copy for
        // the snapshot.
        val context = screen.scope?.context?.json()?.toString()?.let {
            Json.parseToJsonElement(it).jsonObject
        }
        return AiSnapshot(
            profile.accountId,
            generation.toString(),
            context,
            buildJsonObject {
                put(
                    "folder",
                    JsonArray(
                        (screen.listing?.folder?.path ?: emptyList()).map { JsonPrimitive(it) },
                    )
                )
                screen.listing?.folder?.let { folder ->
                    put("folder_id", folder.id)
                }
                put(
                    "selected_files",
                    JsonArray(
                        screen.selectedEntries.map { entry ->
                            buildJsonObject {
                                put("file_id", entry.id)
                                put("name", entry.name)
                                put("kind", entry.kind)
                            }
                        }
                    ),
                )
            },
        )
    }

    /** 本人・世代・ドライブが実行中に変わっていない場合だけAI操作の結果を返す。 */
    internal fun executeAi(command: JsonObject): JsonElement {
        // Token, generation and context are captured before the request, so changes made while it
        // is in flight can be detected afterwards.
        val token = token ?: throw ApiFailure("auth_required")
        val epoch = generation
        val context = screen.scope?.context
        val element = try {
            Json.parseToJsonElement(verifyUniqueJsonKeys(api.post("/v1/ai/actions", command.toString(), token)))
        } catch (failure: ApiFailure) {
            // `ApiFailure` is rethrown unchanged ahead of the `IOException` branch.
            throw failure
        } catch (error: IOException) {
            // 利用者を変更する操作の通信失敗は、反映済みかどうか分からない。
            if (command["action"]?.jsonPrimitive?.content in AI_USER_CHANGES) throw ApiFailure("outcome_unknown")
            throw error
        }
        // If the token, generation or drive context changed during the call, the result is
        // discarded with an error.
        if (token != this.token || epoch != generation || context != screen.scope?.context) {
            error("本人またはドライブが変更されました。")
        }
        // For "root" and "files" listing actions, the reply must echo the request's `request_id`.
        // Its entries and folder are then cached for `aiEntry`, and the cache is emptied first
        // when it belongs to an older generation.
        if (command.getValue("action").jsonPrimitive.content in setOf("root", "files") && context != null) {
            val arguments = command.getValue("arguments").jsonObject
            check(element.jsonObject["request_id"] == arguments["request_id"])
            val listing = api.parseListing(JSONObject(element.toString()), context)
            if (aiEntryEpoch != epoch) aiEntries.clear()
            aiEntries.putAll((listing.entries + listing.folder).associateBy { it.id })
            aiEntryEpoch = epoch
        }
        return element
    }

    /** 一覧に一つだけある項目を優先し、なければ同じ世代でAIが読んだ項目を返す。 */
    fun aiEntry(id: String): Entry? =
        screen.entries.singleOrNull { it.id == id }
            ?: aiEntries[id]?.takeIf { aiEntryEpoch == generation }

    fun reloadFavorites() { favorites.reload() }

    /** 表示中のフォルダーのお気に入り登録を切り替える。 */
    fun toggleFavorite(folder: Entry) {
        // Only the current folder or a listed entry can be toggled, and only when it can be opened
        // and has a non-empty path. The new state is "favorite" unless the id is already
        // registered.
        val known = folder == screen.listing?.folder || folder in screen.entries
        if (screen.busy || !known || !folder.canOpen || folder.path.isEmpty()) return
        val favorite = FavoriteFolder(folder.id, folder.path)
        favorites.set(favorite, favorites.state.items.none { it.folderId == folder.id })
    }

    fun removeFavorite(favorite: FavoriteFolder) {
        // Removing a favorite that is not in the current list does nothing.
        if (favorite !in favorites.state.items) return
        favorites.set(favorite, false)
    }

    fun openFavorite(favorite: FavoriteFolder) {
        if (screen.busy || favorite !in favorites.state.items) return
        // Keeps known folders whose path is a strict prefix of the favorite's path, one per id,
        // ordered shallowest first. For a favorite at [a,b,c], known folders at [a] and [a,b,c,d]
        // leave only [a].
        val known = (screen.parents + listOfNotNull(screen.listing?.folder))
            .filter { it.path.size < favorite.path.size && favorite.path.take(it.path.size) == it.path }
            .distinctBy { it.id }
            .sortedBy { it.path.size }
        load(null, known, favorite)
    }

    /** 現在のフォルダーの祖先パスだけを開く。 */
    fun openAncestorPath(path: List<String>) {
        val current = screen.listing?.folder ?: return
        // The target must be a strict prefix of the current folder's path. Parents shorter than it
        // are kept, so from [a,b,c] the path [a] keeps only the parent with an empty path.
        if (screen.busy || path.size >= current.path.size || current.path.take(path.size) != path) return
        load(null, screen.parents.filter { it.path.size < path.size }, ancestorPath = path)
    }

    private fun userRolesDismiss() {
        userRoles.dismiss()
    }

    fun closePreview() {
        // The generation is bumped before cancelling so any reader or job still running sees its
        // epoch as stale.
        previewGeneration++
        previewJob?.cancel()
        preview?.media?.close()
        preview = null
    }

    fun showPreview(entry: Entry) {
        val scope = screen.scope ?: return
        val token = token ?: return
        // Only downloadable entries in the current list can be previewed, and any open preview is
        // closed first.
        if (screen.busy || !entry.canDownload ||
            entry !in screen.entries
        ) return
        closePreview()
        val kind = previewKind(entry.name, entry.mimeType, true)
        // Taken after `closePreview` has incremented the counter, so it identifies this preview
        // only.
        val epoch = previewGeneration
        // Video and audio are streamed through ranged reads that stay valid while this preview and
        // scope are current. An empty media file gets an error state instead.
        if (kind in setOf(PreviewKind.VIDEO, PreviewKind.AUDIO)) {
            preview = if (entry.size <= 0L) FilePreviewState(entry, error = "空のファイルは再生できません。")
            else FilePreviewState(entry, media = PreviewMediaReader(
                entry.size,
                { epoch == previewGeneration && screen.scope == scope },
                { offset, size -> api.content(scope.context, entry, offset, size, token) },
            ))
            return
        }
        val limit = previewLimit(entry)
        // Other kinds need a known size limit and must fit within it. Otherwise an error state is
        // shown and nothing is downloaded.
        if (limit == null || entry.size > limit) {
            preview = FilePreviewState(entry, error = "この形式・サイズはプレビューできません。端末に保存して開けます。")
            return
        }
        preview = FilePreviewState(entry)
        previewJob = viewModelScope.launch { loadPreview(epoch, scope, entry, token, limit, kind) }
    }

    fun configureNotifications(options: NotificationOptions) {
        val token = token ?: return
        val profile = screen.profile ?: return
        // Only one notification update runs at a time. The flag is cleared in `finally` whatever
        // the outcome.
        if (notificationBusy) return
        notificationBusy = true
        notificationMessage = null
        val epoch = generation
        viewModelScope.launch {
            try {
                notifications.configure(options, token, profile.accountId)
                // The result message is shown only if the generation has not changed since the
                // request began.
                if (epoch == generation) notificationMessage = "通知設定を保存しました。"
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of showing a failure
                // message.
                throw error
            } catch (error: Exception) {
                if (epoch == generation) notificationMessage =
                    "通知設定を保存できませんでした。ログインと接続を確認してください。"
            } finally {
                notificationBusy = false
            }
        }
    }

    fun notice(text: String, error: Boolean = false) {
        screen = screen.copy(notice = FileNotice(++noticeSequence, text, error))
    }

    fun dismissNotice(id: Long) {
        if (screen.notice?.id == id) screen = screen.copy(notice = null)
    }

    fun requestShareLinks(entry: Entry) {
        val scope = screen.scope ?: return
        val token = token ?: return
        if (screen.busy) return
        // The entry must match a listed entry by both id and path, and must be openable or
        // downloadable.
        if (screen.entries.none { it.id == entry.id && it.path == entry.path }) return
        if (!entry.canOpen && !entry.canDownload) return
        val epoch = generation
        screen = screen.copy(
            busy = true,
            progress = "共有リンクを確認中…",
            shareLinks = null,
        )
        activeJob = viewModelScope.launch { loadShareLinks(epoch, scope, entry, token) }
    }

    fun dismissShareLinks() {
        screen = screen.copy(shareLinks = null)
    }

    fun copyShareLink(link: ShareLink, copy: (String) -> Unit) {
        // Only a link currently on offer can be copied. The list is closed before copying, and a
        // throwing copy shows an error notice.
        if (screen.busy || link !in screen.shareLinks.orEmpty()) return
        screen = screen.copy(shareLinks = null)
        try {
            copy(link.url)
            notice("共有リンクをコピーしました。")
        } catch (error: Exception) {
            notice("共有リンクをコピーできませんでした。", true)
        }
    }

    fun beginSignIn(): Boolean {
        // Returns false while busy so the caller does not start a second sign-in. Otherwise it
        // marks the screen busy and clears any notice.
        if (screen.busy) return false
        screen = screen.copy(busy = true, notice = null)
        return true
    }

    suspend fun challenge(): Challenge = withContext(Dispatchers.IO) {
        api.challenge(null)
    }

    fun signedIn(challenge: Challenge, idToken: String) {
        val epoch = generation
        activeJob = viewModelScope.launch { signedInFinish(epoch, challenge, idToken) }
    }

    /** 保存済みの失効待ちログインを再送し、失敗したものは次回に残す。 */
    internal fun flushLoginRevocations() {
        // A failed read of the store is treated as an empty list. Each token is handled on its
        // own, and it is marked revoked only if the logout call did not throw, so failures stay
        // stored.
        val revocations = runCatching { loginStore.read().revocations }.getOrDefault(emptyList())
        for (stored in revocations) {
            runCatching {
                api.mobileLogout(stored.token)
                loginStore.revoked(stored.token)
            }
        }
    }

    fun restoreLogin(retry: Boolean = false) {
        // Runs only with no profile and nothing busy, and only once unless `retry` is set.
        if (screen.profile != null || screen.busy || (restoreStarted && !retry)) return
        restoreStarted = true
        val epoch = generation
        screen = screen.copy(busy = true, progress = "ログインを確認しています。", restoreAvailable = false)
        activeJob = viewModelScope.launch { restoreLogin(epoch) }
    }

    fun signInFailed(error: Exception? = null) {
        screen = screen.copy(busy = false)
        error?.let { notice(explainFailure(it), true) }
    }

    fun selectScope(scope: DriveScope) {
        if (screen.busy) return
        // Switching drives cancels AI work, bumps the generation, and resets every scope-bound
        // controller and the preview. The root is then loaded with no parents and favorites are
        // reloaded.
        ai.cancel()
        generation++
        favorites.reset()
        invitations.dismiss()
        sharing.dismiss()
        driveSettings.dismiss()
        resources.clear()
        closePreview()
        screen = screen.copy(
            scope = scope,
            listing = null,
            entries = emptyList(),
            parents = emptyList(),
            selectedIds = emptySet(),
        )
        load(null, emptyList())
        favorites.reload()
    }

    fun open(entry: Entry) {
        if (screen.busy || !entry.canOpen) return
        val current = screen.listing?.folder ?: return
        // The current folder becomes the last parent of the folder being opened.
        load(entry, screen.parents + current)
    }

    fun refresh() {
        if (screen.busy) return
        load(screen.listing?.folder, screen.parents)
    }

    fun back() {
        if (screen.busy) return
        // Back first clears a selection. Otherwise it goes up one level, or leaves the drive when
        // there is no deeper path, which includes having no listing.
        if (screen.selectedIds.isNotEmpty()) {
            clearSelection()
            return
        }
        val path = screen.listing?.folder?.path.orEmpty()
        if (path.isNotEmpty()) openAncestorPath(path.dropLast(1))
        else {
            generation++
            favorites.reset()
            sharing.dismiss()
            driveSettings.dismiss()
            resources.clear()
            closePreview()
            screen = screen.copy(scope = null, listing = null, entries = emptyList(), parents = emptyList())
        }
    }

    fun openAncestor(id: String) {
        if (screen.busy) return
        val index = screen.parents.indexOfFirst { it.id == id }
        // Parents before the chosen one become the new parent chain; an unknown id does nothing.
        if (index >= 0) load(screen.parents[index], screen.parents.take(index))
    }

    private fun load(folder: Entry?, parents: List<Entry>, favorite: FavoriteFolder? = null,
        ancestorPath: List<String>? = null) {
        val scope = screen.scope ?: return
        val token = token ?: return
        // The current folder and parents are captured here so `LoadListing` works from the state
        // at call time.
        val currentFolder = screen.listing?.folder
        val knownParents = screen.parents
        screen = screen.copy(shareLinks = null)
        val epoch = generation
        screen = screen.copy(busy = true)
        activeJob = viewModelScope.launch {
            try {
                val listing = withContext(Dispatchers.IO) {
                    LoadListing(favorite, this@FileController, scope, token, ancestorPath, currentFolder, knownParents, folder)()
                }
                // The listing is applied only if the generation is unchanged, and the selection is
                // cleared together with it.
                if (generation == epoch) {
                    screen = screen.copy(
                        listing = listing,
                        entries = listing.entries,
                        parents = parents,
                        busy = false,
                        selectedIds = emptySet(),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed favorite load adds advice to check whether the folder was moved,
                // deleted or had its permissions changed.
                fail(
                    epoch,
                    error,
                    if (favorite != null) " お気に入りの場所を開けません。移動・削除・権限変更を確認し、必要なら登録を解除してください。"
                    else "",
                )
            }
        }
    }

    fun more() {
        val listing = screen.listing ?: return
        // Paging needs a next cursor in the current listing and a signed-in scope.
        val cursor = listing.nextCursor ?: return
        val scope = screen.scope ?: return
        val token = token ?: return
        if (screen.busy) return
        val epoch = generation
        screen = screen.copy(busy = true)
        activeJob = viewModelScope.launch { more(listing, cursor, epoch, scope, token) }
    }

    fun showName(mode: String, source: Entry? = null) {
        if (screen.busy) return
        screen = screen.copy(namePrompt = NamePrompt(mode, source))
    }

    fun showDelete(entry: Entry) {
        if (!screen.busy) screen = screen.copy(deletePrompt = listOf(entry))
    }

    fun toggleSelection(entry: Entry) {
        // Only ids present in the current entries can be toggled.
        if (screen.busy || screen.entries.none { it.id == entry.id }) return
        screen = screen.copy(
            selectedIds = screen.selectedIds.let {
                if (entry.id in it) it - entry.id else it + entry.id
            },
        )
    }

    fun selectAll() {
        if (screen.busy) return
        screen = screen.copy(
            selectedIds = screen.entries.map { it.id }.toSet(),
        )
    }

    fun clearSelection() {
        if (screen.busy) return
        screen = screen.copy(selectedIds = emptySet())
    }

    fun deleteSelection() {
        val selected = screen.selectedEntries
        // Deleting a selection needs every selected entry to allow deletion.
        if (screen.busy || selected.isEmpty() || selected.any { !it.can("delete") }) return
        screen = screen.copy(deletePrompt = selected)
    }

    fun transferSelection(mode: String) {
        chooseDestinations(screen.selectedEntries, mode)
    }

    fun dismissPrompt() {
        if (!screen.busy) screen = screen.copy(
            namePrompt = null,
            deletePrompt = null,
        )
    }

    fun submitName(name: String) {
        val prompt = screen.namePrompt ?: return
        val folder = screen.listing?.folder ?: return
        // An invalid name returns without closing the prompt.
        if (!validFileName(name)) return
        val source = prompt.source
        if (prompt.mode == "create" && folder.can("create_folder")) {
            mutate("フォルダーを作成中…", "「$name」を作成しました。") { context, token ->
                api.createFolder(context, folder, name, token)
            }
            return
        }
        // Renaming needs the `rename` permission and a name that differs from the current one.
        if (prompt.mode == "rename" && source != null && source.can("rename") && name != source.name) {
            mutate("名前を変更中…", "「$name」に変更しました。") { context, token ->
                api.transfer(context, source, folder, name, "rename", token)
            }
        }
    }

    fun confirmDelete() {
        val targets = screen.deletePrompt ?: return
        if (targets.isEmpty() || targets.any { !it.can("delete") }) return
        mutateEntries(targets, "削除") { context, source, idToken ->
            api.delete(context, source, idToken)
        }
    }

    private fun mutateEntries(
        sources: List<Entry>,
        verb: String,
        operation: (AccessContext, Entry, String) -> Unit,
    ) {
        val epoch = generation
        // One source reads as its quoted name, several as a count. Three entries give "3件を", and
        // the messages become "削除中…" and "3件を削除しました。".
        val subject = if (sources.size == 1) "「${sources.single().name}」を" else "${sources.size}件を"
        mutate("${verb}中…", "$subject${verb}しました。") { context, token ->
            mutateEntries(sources, epoch, verb, operation, context, token)
        }
    }

    private fun mutate(progress: String, success: String, operation: suspend (AccessContext, String) -> Unit) {
        val scope = screen.scope ?: return
        val token = token ?: return
        val folder = screen.listing?.folder ?: return
        // Mutations need a loaded folder and write access. Prompts and the destination picker are
        // closed as the job starts.
        if (screen.busy || scope.accessMode != "write") return
        val epoch = generation
        screen = screen.copy(
            busy = true,
            progress = progress,
            namePrompt = null,
            deletePrompt = null,
            destination = null,
        )
        activeJob = viewModelScope.launch { mutate(epoch, success, operation, scope, token, folder) }
    }

    fun chooseDestination(source: Entry, mode: String) {
        chooseDestinations(listOf(source), mode)
    }

    private fun chooseDestinations(sources: List<Entry>, mode: String) {
        // Only "move" and "copy" are accepted, and every source must allow that mode. The picker
        // opens at the drive root.
        if (screen.busy || mode !in setOf("move", "copy") || sources.isEmpty()
            || sources.any { !it.can(mode) }
        ) return
        screen = screen.copy(destination = DestinationState(sources, mode))
        browseDestination(null, emptyList(), append = false)
    }

    fun closeDestination() {
        destinationGeneration++
        destinationJob?.cancel()
        screen = screen.copy(destination = null)
    }

    fun openDestination(folder: Entry) {
        val destination = screen.destination ?: return
        if (destination.busy || !folder.canOpen) return
        val current = destination.listing?.folder ?: return
        browseDestination(
            folder = folder,
            parents = destination.parents + current,
            append = false,
        )
    }

    fun destinationBack() {
        val destination = screen.destination ?: return
        if (destination.busy) return
        // At the picker's root, back closes the picker instead of browsing.
        if (destination.parents.isEmpty()) closeDestination()
        else browseDestination(
            folder = destination.parents.last(),
            parents = destination.parents.dropLast(1),
            append = false,
        )
    }

    fun destinationAncestor(id: String) {
        val destination = screen.destination ?: return
        if (destination.busy) return
        val index = destination.parents.indexOfFirst { it.id == id }
        if (index >= 0) browseDestination(
            folder = destination.parents[index],
            parents = destination.parents.take(index),
            append = false,
        )
    }

    fun destinationMore() {
        val destination = screen.destination ?: return
        if (destination.busy) return
        val listing = destination.listing
        if (listing?.nextCursor == null) return
        browseDestination(listing.folder, destination.parents, append = true)
    }

    fun retryDestination() {
        val destination = screen.destination ?: return
        if (destination.busy) return
        browseDestination(destination.listing?.folder, destination.parents, append = false)
    }

    private fun browseDestination(folder: Entry?, parents: List<Entry>, append: Boolean = false) {
        val destination = screen.destination ?: return
        val scope = screen.scope ?: return
        val token = token ?: return
        // Each request takes a new epoch, so only the newest browse is matched with the epoch it
        // was launched with.
        val epoch = ++destinationGeneration
        screen = screen.copy(destination = destination.copy(busy = true, error = null))
        destinationJob = viewModelScope.launch {
            BrowseDestination(append, destination, epoch, this@FileController, parents, folder, scope, token)()
        }
    }

    fun confirmDestination(name: String) {
        val destination = screen.destination ?: return
        val folder = destination.listing?.folder ?: return
        val sources = destination.sources
        if (destination.busy || destination.error != null || sources.isEmpty()) return
        // Each source must fit the chosen folder under `canReceive`. Only a single source is
        // renamed to `name`; several keep their own names.
        if (sources.any { !canReceive(it, folder, destination.mode) }) return
        if (sources.size == 1 && !validFileName(name)) return
        val finalNames = if (sources.size == 1) listOf(name) else sources.map { it.name }
        // Any listed entry in the destination with one of the final names blocks the transfer. It
        // compares only names already loaded into the picker.
        if (destination.entries.any { it.name in finalNames }) return
        mutateEntries(
            sources,
            if (destination.mode == "move") "移動" else "コピー",
        ) { context, source, idToken ->
            api.transfer(
                context,
                source,
                folder,
                if (sources.size != 1) source.name else name,
                destination.mode,
                idToken,
            )
        }
    }

    /** 保存に失敗した出力先の文書を削除する。 */
    internal suspend fun removeUnfinishedDocument(uri: Uri): Boolean =
        withContext(NonCancellable + Dispatchers.IO) {
            try {
                DocumentsContract.deleteDocument(resolver, uri)
            } catch (_: Exception) {
                false
            }
        }

    fun save(file: Entry, uri: Uri) {
        val scope = screen.scope ?: return
        val token = token ?: return
        if (screen.busy || !file.canDownload) return
        val epoch = generation
        screen = screen.copy(busy = true, progress = "取得中 0%")
        activeJob = viewModelScope.launch { save(epoch, file, uri, scope, token) }
    }

    fun upload(parent: Entry, uris: List<Uri>) {
        val scope = screen.scope ?: return
        val token = token ?: return
        // Uploading needs at least one URI, write access, and the parent's `create_file`
        // permission.
        if (uris.isEmpty() || screen.busy || scope.accessMode != "write" || !parent.can("create_file")) return
        val epoch = generation
        screen = screen.copy(busy = true, progress = "アップロードの準備中…")
        activeJob = viewModelScope.launch { uploadFiles(epoch, uris, scope, parent, token) }
    }

    internal suspend fun progress(epoch: Int, text: String) {
        // Progress text is set on the main thread and ignored once the generation has moved on.
        withContext(Dispatchers.Main) {
            if (epoch == generation) screen = screen.copy(progress = text)
        }
    }

    internal fun fail(epoch: Int, error: Exception, suffix: String = "") {
        // Failures from an older generation are dropped; otherwise busy and progress are cleared
        // and an error notice is shown.
        if (epoch != generation) return
        screen = screen.copy(busy = false, progress = null)
        notice(explainFailure(error) + suffix, true)
    }

    fun logout(): Boolean {
        if (screen.busy) return false
        feedback.reset()
        audit.reset()
        // 端末内の認証情報が消えないなら「ログアウト済み」と表示しない。
        try {
            // If the stored login cannot be cleared, the app stays signed in and returns false.
            // Only feedback and audit have been reset at that point.
            loginStore.logout()
        } catch (_: Exception) {
            notice("ログアウト情報を保存できません。端末の空き容量を確認してください。", true)
            return false
        }
        ai.dismiss()
        aiEntries.clear()
        aiEntryEpoch = -1
        generation++
        favorites.reset()
        // When disabling notifications returns a credential, it is revoked in the background
        // without blocking logout.
        notifications.disable()?.let { credential ->
            viewModelScope.launch {
                notifications.revoke(credential)
            }
        }
        notificationMessage = null
        closeDestination()
        activeJob?.cancel()
        // The token is cleared after the active job is cancelled, and the screen is then reset to
        // a fresh state.
        token = null
        managementSession = null
        invitations.dismiss()
        userRoles.dismiss()
        sharing.dismiss()
        driveSettings.dismiss()
        resources.clear()
        closePreview()
        pendingSave = null
        pendingUpload = null
        screen = ScreenState()
        // Pending login revocations, including this one if it was queued, are retried on the IO
        // dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            flushLoginRevocations()
        }
        return true
    }

    override fun onCleared() {
        // Closes every controller and the preview before the view model goes away.
        feedback.close()
        audit.close()
        ai.close()
        favorites.reset()
        invitations.close()
        userRoles.close()
        sharing.close()
        driveSettings.close()
        resources.close()
        closePreview()
        super.onCleared()
    }
}

fun canReceive(source: Entry, parent: Entry, mode: String): Boolean {
    // The parent must be a folder with create permission for the source's kind.
    if (parent.kind != "folder") return false
    if (!parent.can(if (source.kind == "folder") "create_folder" else "create_file")) return false
    // A folder cannot go into itself or a descendant. A source at [a,b] with parent [a,b,c] is
    // rejected.
    if (parent.path.size >= source.path.size && parent.path.take(source.path.size) == source.path) return false
    // A move into the folder that already holds the source is rejected, while a copy there is
    // allowed.
    return mode != "move" || parent.id != source.parentId
}

/**
 * Names must be non-blank, at most 255 chars, not "." or "..", with no slash, backslash, control
 * character below 0x20, or 0x7f. For example, "a/b" fails.
 */
fun validFileName(name: String): Boolean =
    name.isNotBlank() && name.length <= 255 && name !in setOf(".", "..") &&
        name.all { it != '/' && it != '\\' && it.code >= 0x20 && it.code != 0x7f }

/**
 * Turns a failed file operation into user-facing guidance.
 */
fun explainFailure(error: Exception): String {
    // Uses an `ApiFailure` code when there is one, else the exception message. Unknown codes and a
    // null message get the same generic advice.
    val code = (error as? ApiFailure)?.code ?: error.message
    return when (code) {
        "auth_required" -> "ログインの有効期限が切れました。ログインし直してください。"
        "access_denied" -> "この操作を行う権限がありません。"
        "email_mismatch" -> "管理者が登録したGoogleアカウントでログインしてください。"
        "invitation_required" -> "利用登録を確認できません。管理者にメールアドレスの登録状況をご確認ください。"
        "invitation_unavailable" -> "管理者が登録したGoogleアカウントでログインしてください。"
        "invalid_filename" -> "選択したファイルの名前は使用できません。"
        "destination_exists" -> "同じ名前の項目があります。別の名前を指定してください。"
        "outcome_unknown" -> "操作の結果を確認できませんでした。"
        "not_configured", "cleanup_pending", "upstream_unavailable", "try_later" ->
            "ドライブに接続できません。少し待って再試行してください。"
        "unsupported" -> "このドライブではこの操作を利用できません。"
        "challenge_invalid" -> "ログインの有効期限が切れました。ログインし直してください。"
        "file_changed", "source_changed", "snapshot_expired" -> "項目が変更されました。一覧を再読込みしてください。"
        null -> "処理を完了できませんでした。通信と端末の空き容量を確認してください。"
        else -> "処理を完了できませんでした。通信と端末の空き容量を確認してください。"
    }
}
