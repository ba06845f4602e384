package jp.pelveno.caramel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class PersonalAiController(
    private val runtime: PersonalAiRuntime,
    private val snapshot: () -> AiSnapshot,
    private val catalog: () -> JsonObject,
    private val execute: (JsonObject) -> JsonElement,
    private val localActions: Map<String, (JsonObject) -> Unit>,
    private val refresh: () -> Unit,
    private val ui: (() -> Unit) -> Unit,
    private val changed: (AiState) -> Unit,
    private val saveImage: (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement = { _, _, _, _, _ ->
        error("画像の保存先を確認してください。")
    },
    private val readReference: (AiSnapshot, String, () -> Unit) -> AiReferenceImage = { _, _, _ ->
        error("参照画像を読めません。")
    },
    private val readSource: (AiSnapshot, String, () -> Unit) -> AiFileSource = { _, _, _ ->
        error("資料を一覧で確認してください。")
    },
    private val clientActions: Map<String, (JsonObject, () -> Unit) -> JsonElement> = emptyMap(),
    private val remoteInspect: ((AiSnapshot, AiFileSource, JsonObject, () -> Unit) -> AiFileRead)? = null,
    private val accountChanged: (AiSnapshot, JsonObject) -> Unit = { _, _ -> },
) : AutoCloseable {
    @Volatile private var activeRequest: String? = null
    private var boundAccount: String? = null
    private var draftSave: ScheduledFuture<*>? = null
    private var historyTrimmed = false
    private var job: Future<*>? = null
    private var loadedAccount: String? = null
    private var pending: Pair<AiSnapshot, JsonObject>? = null
    private var pendingRequest: String? = null
    @Volatile private var uiPending: UiPending? = null

    @Volatile var state = AiState()
        private set

    // One worker thread runs requests in submission order. Daemon threads do not keep the JVM
    // alive.
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-personal-ai").apply { isDaemon = true }
    }
    private val generation = AtomicLong()
    private val running = AtomicBoolean(false)
    private val taskEpoch = ThreadLocal<Long>()
    private val history = mutableListOf<AiChatMessage>()
    private val conversationStore: AiConversationStore = runtime.conversations
    @Volatile private var session = AiSession()
    private val webReader = AiPublicWeb()
    private val preparedImages = mutableMapOf<String, AiReferenceImage>()
    private val requestFiles = mutableMapOf<String, AiAttachment>()
    var inputActions: Map<String, () -> Unit> = emptyMap()
    private val draftTimer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "caramel-ai-draft").apply { isDaemon = true }
    }
    @Volatile private var remoteEpoch = -1L

    private fun persist(): Boolean = synchronized(history) {
        // With no bound account there is nothing to write, which counts as success.
        val account = boundAccount ?: return true
        // 別世代のタスクからは保存しない。
        val epoch = taskEpoch.get()
        // Stale-generation tasks return false and write nothing, so an older task cannot overwrite
        // the current conversation. Threads that never set taskEpoch skip this check.
        if (epoch != null && epoch != generation.get()) return false
        try {
            val current = synchronized(history) {
                session.copy(updatedAt = System.currentTimeMillis(), messages = history.toList())
            }
            val saved = conversationStore.save(account, current)
            synchronized(history) {
                // Only merge the new revision if the stored session is still the one that was
                // saved; restore may have swapped it meanwhile.
                if (session.id == saved.id) {
                    session = session.copy(updatedAt = saved.updatedAt, revision = saved.revision)
                }
            }
            // Bytes are stripped only after save, so the store receives the full images first.
            // State images are cleared too, keeping them in step with history.
            if (conversationStore.separateArtifacts) {
                // 画像本体は別に保存されるので、履歴からはバイト列を外す。
                for (index in history.indices) {
                    val message = history[index]
                    history[index] = message.copy(
                        images = message.images.map { image -> image.copy(bytes = ByteArray(0)) },
                        attachments = message.attachments.map { image -> image.copy(bytes = ByteArray(0)) },
                    )
                }
                val messages = history.toList()
                publish {
                    it.copy(
                        images = it.images.map { image -> image.copy(bytes = ByteArray(0)) },
                        messages = messages,
                    )
                }
            }
            // Listed after the save, so the session just written appears with its new updatedAt.
            val sessions = conversationStore.list(account)
            publish {
                it.copy(
                    sessionId = session.id,
                    sessions = sessions,
                    sessionMessage = "",
                    savedAt = session.updatedAt,
                    saving = false,
                )
            }
            true
        } catch (e: Exception) {
            publish {
                it.copy(
                    sessionMessage = e.message ?: "会話を保存できません。直前の保存は保持しています。",
                    saving = false,
                )
            }
            false
        }
    }

    private fun restore(account: String) {
        // Repeated calls for the same account keep the in-memory history untouched.
        if (loadedAccount == account) return
        val sessions = conversationStore.list(account)
        // Takes the first listed session, or a fresh AiSession when the list is empty or loading
        // yields null.
        val session = sessions.firstOrNull()?.let { conversationStore.load(account, it.id) } ?: AiSession()
        this.session = session
        loadedAccount = account
        publish {
            // A model with no stored effort falls back to "xhigh".
            it.copy(model = session.model, effort = session.modelEfforts[session.model] ?: "xhigh")
        }
        synchronized(history) {
            history.clear()
            history.addAll(session.messages)
            historyTrimmed = false
        }
        publish {
            it.copy(
                images = session.messages.flatMap { message -> message.images },
                messages = session.messages,
                question = session.messages.lastOrNull { message -> message.role == "assistant" }?.question,
                sessionId = session.id,
                sessions = sessions,
                draft = session.draft,
                sessionMessage = "",
                savedAt = session.updatedAt.takeIf { session.revision > 0L },
                canContinue = session.checkpoint?.get("safeToContinue") == JsonPrimitive(true),
            )
        }
    }

    companion object {
        private val READ_ACTIONS = setOf(
            "me", "files", "root", "resolve_link", "favorites", "versions",
            "share_links", "sharing", "sharing_search", "acl", "acl_search", "activity", "settings",
            "settings_search", "trash", "storage", "create_folder_status", "move_file_status", "copy_file_status",
            "delete_entry_status", "admin_users", "admin_user", "admin_connections", "lookup_user",
            "lookup_invitation", "feedback_status",
        )
    }
}
