package jp.pelveno.caramel

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows part 3 of 12 of the PersonalAiController class. This part holds the
// conversation lifecycle actions, remote image generation and state publishing.
// Members used here but declared in other parts:
//   private fun persist(): Boolean
//   private fun clearHistory()
//   fun artifact(image: AiImage): AiImage
//   private fun launch(s: String, z: Boolean = <default>, function: (AiSnapshot, Long) -> Unit)
//   private fun progress(start: AiSnapshot, epoch: Long, text: String)
//   fun connect(login: Boolean)
//   fun cancel()
class PersonalAiController : AutoCloseable {
    private lateinit var runtime: PersonalAiRuntime
    private lateinit var snapshot: () -> AiSnapshot?
    private lateinit var localActions: Map<String, (JsonObject) -> Unit>
    private lateinit var ui: (() -> Unit) -> Unit
    private lateinit var changed: (AiState) -> Unit

    @Volatile
    private lateinit var state: AiState
    private lateinit var generation: AtomicLong
    private lateinit var running: AtomicBoolean
    private val taskEpoch = ThreadLocal<Long?>()
    private var boundAccount: String? = null
    private var loadedAccount: String? = null
    private lateinit var history: MutableList<AiChatMessage>
    private lateinit var conversationStore: AiConversationStore
    @Volatile
    private lateinit var session: AiSession
    @Volatile
    private var remoteEpoch = 0L
    private lateinit var preparedImages: MutableMap<String, AiReferenceImage>
    private lateinit var requestFiles: MutableMap<String, AiAttachment>
    val multipleAccounts get() = runtime.multipleAccounts
    fun open() {
        val current = snapshot() ?: return
        // Switching accounts saves and cancels the old account's work before resetting session,
        // history and state.
        if (boundAccount != current.account) {
            persist()
            cancel()
            boundAccount = current.account
            loadedAccount = null
            session = AiSession()
            clearHistory()
            state = AiState()
        }
        if (!state.busy && !state.connected) connect(false)
        publish { it.copy(opened = true, historyVisible = false) }
    }

    // Task launched by openConversation: loads a saved conversation into the controller.
    private fun openConversationTask(id: String, start: AiSnapshot, epoch: Long) {
        // Refuses to replace a conversation that failed to save or cannot be saved now, so unsaved
        // messages are not lost.
        if (state.historyError.isNotEmpty()) error("未保存の会話があります。保存を再試行するか、別の会話として保存してください。")
        if (!persist()) error("未保存の会話があります。保存を再試行してください。")
        val loaded = conversationStore.load(start.account, id) ?: error("会話が見つかりません。")
        // Rechecked after the possibly slow load, before any field is replaced.
        current(start, epoch)
        // A conversation saved without a model keeps the current one.
        session = loaded.copy(model = loaded.model.ifBlank { state.model })
        synchronized(history) {
            history.clear()
            history.addAll(loaded.messages)
        }
        preparedImages.clear()
        requestFiles.clear()
        publish {
            it.copy(
                opened = true,
                model = loaded.model.ifBlank { it.model },
                progress = "",
                attachments = emptyList(),
                images = loaded.messages.flatMap { message -> message.images },
                messages = loaded.messages,
                question = loaded.messages.lastOrNull { message -> message.role == "assistant" }?.question,
                effort = loaded.modelEfforts[loaded.model] ?: "xhigh",
                historyVisible = false,
                conversationId = loaded.id,
                draft = loaded.draft,
                updatedAt = loaded.updatedAt,
                pendingFiles = emptyList(),
                pendingImages = emptyList(),
                conversationSafe = loaded.checkpoint?.get("safeToContinue") == JsonPrimitive(true),
            )
        }
    }

    fun newConversation(keepContent: Boolean = false) = launch("新しい会話を用意しています") { _, _ ->
        if (!keepContent && !persist()) error("未保存の会話があります。別の会話として保存してください。")
        // Keeping content routes every image and attachment through artifact before the copy gets
        // a new id and updatedAt 0.
        if (keepContent) synchronized(history) {
            for (index in history.indices) history[index] = history[index].copy(
                images = history[index].images.map(::artifact),
                attachments = history[index].attachments.map(::artifact),
            )
        }
        session = if (keepContent) session.copy(id = UUID.randomUUID().toString(), updatedAt = 0) else AiSession(
            model = state.model,
            modelEfforts = session.modelEfforts,
        )
        if (!keepContent) synchronized(history) { history.clear() }
        preparedImages.clear()
        requestFiles.clear()
        persist()
        val restored = synchronized(history) { history.toList() }
        publish {
            it.copy(
                progress = "",
                attachments = emptyList(),
                images = restored.flatMap { message -> message.images },
                messages = restored,
                question = null,
                answering = false,
                conversationId = session.id,
                draft = session.draft,
                pendingFiles = emptyList(),
                pendingImages = emptyList(),
                conversationSafe = false,
            )
        }
    }

    fun deleteConversation() = launch("会話を削除しています") { snapshot, _ ->
        conversationStore.delete(snapshot.account, session.id)
        session = AiSession()
        synchronized(history) {
            history.clear()
        }
        persist()
        publish {
            it.copy(
                progress = "",
                attachments = emptyList(),
                images = emptyList(),
                messages = emptyList(),
                question = null,
                answering = false,
                draft = "",
                conversationSafe = false,
            )
        }
    }

    val imagesSupported get() = runtime.imagesSupported
    fun chooseWeb(enabled: Boolean) {
        if (!state.busy) publish { it.copy(web = enabled) }
    }

    fun chooseEffort(effort: String) {
        // Unknown values throw. Valid values are silently ignored while busy or unsupported by the
        // model.
        require(effort in listOf("xhigh", "max", "ultra"))
        if (state.busy || !supportsEffort(state, effort)) return
        session = session.copy(modelEfforts = session.modelEfforts + (state.model to effort))
        publish { it.copy(effort = effort) }
        persist()
    }

    fun cancelRemote() {
        if (remoteEpoch != generation.get()) return
        cancel()
    }

    fun generateForRemote(prompt: String, report: () -> Unit, references: List<AiReferenceImage> = emptyList(), consume: (ByteArray) -> Unit) {
        val snapshot = snapshot() ?: throw IllegalStateException("auth_required")
        if (!state.modelAvailable) throw IllegalStateException("model_unavailable")
        check(supportsEffort(state, state.effort)) { "reasoning_effort_unsupported" }
        // The compare-and-set claims the single running slot. If the check fails, nothing has been
        // changed yet.
        check(state.connected && !state.welcome && running.compareAndSet(false, true)) { "本人のWindowsは別の作業中です。" }
        val epoch = generation.incrementAndGet()
        // Lets publish and current on this thread use this job's epoch instead of the global one.
        taskEpoch.set(epoch)
        // Records this job so cancelRemote cancels only while it is still the newest task.
        remoteEpoch = epoch
        val requestId = UUID.randomUUID().toString()
        val previousRequestId = state.requestId
        publish { it.copy(busy = true, status = "スマホからの画像依頼を処理しています", attachments = emptyList(), requestId = null) }
        var failure: Throwable? = null
        try {
            current(snapshot, epoch)
            runtime.work(AiWorkEvent(requestId, session.id, "started", state.opened, interactive = false))
            runtime.configure(state.effort)
            val imageBytes = checkedAiPng(runtime.generateImageWithReferences(snapshot.account, state.model, prompt, references) {
                current(snapshot, epoch)
                report()
                progress(snapshot, epoch, it)
            })
            // Rechecked before and after consume so a stale image is not delivered and a late
            // change still reports as failure.
            current(snapshot, epoch)
            consume(imageBytes)
            current(snapshot, epoch)
        } catch (error: Exception) {
            failure = error
            // The model reported unavailable is dropped from the offered list.
            if (error.message == "model_unavailable") publish { old ->
                old.copy(models = old.models.filterNot { it == old.model })
            }
        } catch (error: Throwable) {
            failure = error
        }
        // A job whose epoch was superseded counts as cancelled, even when it finished or failed.
        val outcome = when {
            failure == null && epoch != generation.get() -> "cancelled"
            failure == null -> "completed"
            epoch != generation.get() -> "cancelled"
            else -> "error"
        }
        runtime.work(AiWorkEvent(requestId, session.id, outcome, state.opened, interactive = false))
        // Reset so a later cancelRemote no longer matches this job's epoch.
        remoteEpoch = -1
        // Only the still-current task releases running and restores the previous requestId.
        // Otherwise a newer task owns them.
        if (epoch == generation.get()) {
            running.set(false)
            publish { it.copy(busy = false, status = "スマホへの画像生成処理を終了しました", requestId = previousRequestId) }
        }
        // Removed before rethrowing so the thread's next caller falls back to the global
        // generation.
        taskEpoch.remove()
        failure?.let { throw it }
    }

    fun manageUsage() = ui { localActions["ui_manage_usage"]?.invoke(JsonObject(emptyMap())) }

    /**
     * Captures the epoch when the call is made, not when the UI runs it. A transform queued by a
     * task that has since been superseded is dropped, so a cancelled task cannot overwrite newer
     * state.
     */
    private fun publish(transform: (AiState) -> AiState) {
        val epoch = taskEpoch.get() ?: generation.get()
        ui {
            if (epoch == generation.get()) {
                state = transform(state)
                changed(state)
            }
        }
    }

    private fun current(start: AiSnapshot, generationEpoch: Long) {
        // Throws when the thread is interrupted, a newer task has started, or the signed-in
        // account, epoch or context differs from the start snapshot.
        if (Thread.currentThread().isInterrupted || generationEpoch != generation.get()) throw IllegalStateException("依頼中にログイン中の本人・ドライブが変わりました。もう一度依頼してください。")
        val now = snapshot()
        if (now == null || now.account != start.account || now.epoch != start.epoch || now.context != start.context) throw IllegalStateException("依頼中にログイン中の本人・ドライブが変わりました。もう一度依頼してください。")
    }
}
