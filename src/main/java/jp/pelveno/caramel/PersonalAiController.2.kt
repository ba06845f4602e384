package jp.pelveno.caramel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.Volatile
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PersonalAiController(
    private val snapshot: () -> AiSnapshot?,
    private val runtime: PersonalAiRuntime,
) : AutoCloseable {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val draftTimer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val generation = AtomicLong()
    private val taskEpoch = ThreadLocal<Long?>()
    private var boundAccount: String? = runtime.accountIdentity()
    private var historyTrimmed = false
    private var draftSave: ScheduledFuture<*>? = null
    @Volatile
    private var activeRequest: String? = null
    @Volatile
    private var state = AiState()
    private val history = mutableListOf<AiChatMessage>()
    private val conversationStore = conversationStoreFor(boundAccount)
    @Volatile
    private var session = conversationStore.create("")
    private var inputActions: Map<String, () -> Unit> = emptyMap()

    private fun updateRequest(
        phase: String? = null,
        text: String? = null,
        operation: AiOperation? = null,
        images: List<AiImage>? = null,
        question: AiQuestion? = null,
    ) {
        val request = activeRequest ?: return
        synchronized(history) {
            val index = history.indexOfLast { it.requestId == request && it.role == "assistant" }
            if (index < 0) return
            val message = history[index]
            val operations = if (operation == null) message.operations
            else message.operations.filter { it.id != operation.id } + operation
            // Operations still running when the request stops are closed as failed or unconfirmed.
            val settled = operations.map { entry ->
                if (phase in setOf("error", "unconfirmed", "cancelled") && entry.status in setOf("running", "executing")) {
                    entry.copy(
                        status = if (phase == "error") "failed" else "unconfirmed",
                        summary = if (phase == "error") "\u3053\u306e\u51e6\u7406\u306f\u5b8c\u4e86\u3057\u307e\u305b\u3093\u3067\u3057\u305f\u3002"
                        else "\u4e2d\u65ad\u306e\u305f\u3081\u7d50\u679c\u3092\u78ba\u8a8d\u3067\u304d\u3066\u3044\u307e\u305b\u3093\u3002",
                        updatedAt = System.currentTimeMillis(),
                    )
                } else entry
            }
            // An unconfirmed or cancelled stop always marks the message interrupted. A completed
            // one is marked only if some operation stayed unconfirmed.
            val interrupted = when {
                phase in setOf("unconfirmed", "cancelled") -> true
                phase == "completed" -> settled.any { it.status == "unconfirmed" }
                else -> message.interrupted
            }
            // A terminal phase stamps endedAt and clears any pending question.
            history[index] = message.copy(
                text = text ?: message.text,
                images = images ?: message.images,
                operations = settled,
                phase = phase ?: message.phase,
                endedAt = if (phase != null && phase !in setOf("running", "executing")) System.currentTimeMillis() else message.endedAt,
                interrupted = interrupted,
                question = if (phase in setOf("completed", "incomplete", "cancelled", "error")) null else question ?: message.question,
            )
            val messages = history.toList()
            publish {
                it.copy(
                    stage = if (operation != null && operation.status in setOf("running", "executing")) {
                        if (operation.name == "infer") operation.summary
                        else actionLabel(operation.name) + "\u3092\u5b9f\u884c\u3057\u3066\u3044\u307e\u3059"
                    } else it.stage,
                    history = messages,
                )
            }
        }
        // The store is written outside the history lock.
        persist()
        // Work events are sent only for phases that end the request.
        if (phase != null && phase !in setOf("running", "executing")) {
            runtime.work(AiWorkEvent(request, session.id, phase, state.opened))
        }
    }

    private fun rememberMessage(role: String, text: String) {
        synchronized(history) {
            // Messages from a task of an older generation are dropped.
            val epoch = taskEpoch.get()
            // A null epoch means the caller is not inside a launched task, so its message is
            // always kept.
            if (epoch != null && epoch != generation.get()) return
            // Each stored message is capped at its first 80000 characters.
            val kept = text.take(80000)
            // A second assistant reply for the same request replaces the existing message's text
            // instead of adding another entry.
            if (role == "assistant" && activeRequest != null &&
                history.any { it.requestId == activeRequest && it.role == "assistant" }
            ) {
                updateRequest(text = kept)
                return
            }
            history.add(AiChatMessage(role, kept, requestId = activeRequest))
            // This only flags that the stored history exceeds the view limits. The list itself is
            // never shortened here.
            historyTrimmed = history.size > 40 || history.sumOf { it.text.length } > 120000
            val messages = history.toList()
            val trimmed = historyTrimmed
            publish { it.copy(history = messages, historyTrimmed = trimmed) }
        }
        persist()
    }

    private fun clearHistory() {
        synchronized(history) {
            history.clear()
            historyTrimmed = false
        }
    }

    fun artifact(image: AiImage): AiImage {
        // An empty png with a non-zero size means the bytes must be loaded from the store. A
        // zero-size image is returned as it is.
        if (image.png.isEmpty() && image.size != 0L) {
            val account = boundAccount ?: error("auth_required")
            val conversation = session.id
            val loaded = conversationStore.artifact(account, conversation, image)
            // If the account or conversation changed during the load, the result is refused
            // instead of returned.
            check(boundAccount == account && session.id == conversation) { "scope_changed" }
            return loaded
        }
        return image
    }

    private fun requestArtifacts(id: String): List<AiImage> = synchronized(history) {
        history.lastOrNull { it.requestId == id && it.role == "assistant" }?.images.orEmpty()
    }

    private fun markArtifact(id: String, receipt: String) {
        synchronized(history) {
            for (index in history.indices) {
                val message = history[index]
                // Every message holding this image gets the receipt, not just the latest one.
                history[index] = message.copy(images = message.images.map { if (it.id == id) it.copy(receipt = receipt) else it })
            }
        }
        publish { current ->
            val messages = synchronized(history) { history.toList() }
            current.copy(
                images = current.images.map { if (it.id == id) it.copy(receipt = receipt) else it },
                history = messages,
            )
        }
        persist()
    }

    private fun historyView(): List<AiChatMessage> = synchronized(history) {
        var remaining = 120000
        // The view walks from newest to oldest. It skips blank messages, takes at most 40, and
        // shares a 120000-character budget, keeping the tail of each text. For example, if the
        // newest two messages hold 100000 and 60000 characters, the first keeps its last 80000 and
        // leaves 40000. The second then keeps its last 40000 and leaves 0, so every older message
        // is dropped.
        history.asReversed().filter { it.text.isNotBlank() }.take(40).mapNotNull { entry ->
            if (remaining <= 0) return@mapNotNull null
            val kept = entry.copy(text = entry.text.takeLast(minOf(remaining, 80000)).also { remaining -= it.length })
            kept
        }.asReversed()
    }

    fun setDraft(value: String) {
        // Oversized drafts are ignored, not truncated.
        if (value.length > 16000) return
        session = session.copy(draft = value)
        publish { it.copy(draft = value) }
        draftSave?.cancel(false)
        val account = boundAccount; val conversation = session.id
        // The save is debounced by 250 ms, and each call cancels the pending one. It runs on the
        // worker, and it is skipped if the account or conversation changed meanwhile.
        draftSave = draftTimer.schedule({ worker.submit { if (boundAccount == account && session.id == conversation) persist() } }, 250, TimeUnit.MILLISECONDS)
    }

    fun input(name: String) {
        // Input is ignored while a task is running.
        if (state.busy) return
        try {
            inputActions[name]?.invoke()
        } catch (e: Exception) {
            inputFailure(e.message ?: "\u5165\u529b\u3092\u6e96\u5099\u3067\u304d\u307e\u305b\u3093\u3002")
        }
    }

    fun inputFailure(message: String) = publish { it.copy(error = message) }

    fun prepareAttachments(load: () -> List<AiAttachment>) = launch("\u6dfb\u4ed8\u3092\u6e96\u5099\u3057\u3066\u3044\u307e\u3059") { start, epoch ->
        val prepared = load(); current(start, epoch)
        val everything = state.attachments + prepared
        // The combined list is validated before publishing, so a failed check leaves the
        // attachments unchanged.
        validateAiAttachments(everything)
        publish { it.copy(attachments = everything, error = "") }
    }

    fun retrySave() = launch("\u4f1a\u8a71\u3092\u4fdd\u5b58\u3057\u3066\u3044\u307e\u3059") { _, _ -> persist() }

    fun addAttachments(files: List<AiAttachment>) {
        check(!state.busy)
        val everything = state.attachments + files
        validateAiAttachments(everything)
        publish { it.copy(attachments = everything) }
    }

    fun removeAttachment(id: String) = if (!state.busy) publish { it.copy(attachments = it.attachments.filterNot { value -> value.id == id }) } else {}

    fun useSelection() {
        val record = snapshot()?.view?.get("selected_files")?.jsonArray.orEmpty().map { it.jsonObject }
        // getValue throws if an entry lacks file_id or name. A missing selected_files array yields
        // no references.
        publish { it.copy(references = record.map { value -> AiFileReference(value.getValue("file_id").jsonPrimitive.content, value.getValue("name").jsonPrimitive.content) }) }
    }

    fun removeReference(id: String) = if (!state.busy) publish { it.copy(references = it.references.filterNot { value -> value.id == id }) } else {}

    fun openConversation(id: String) = launch("\u4f1a\u8a71\u3092\u8aad\u307f\u8fbc\u3093\u3067\u3044\u307e\u3059") { start, epoch ->
        val account = loadOpenConversation(id, start, epoch)
        val fileSession = session
        state = state.copy(draft = fileSession.draft, attachments = fileSession.pendingAttachments, references = fileSession.references, images = fileSession.images, opened = account.first, stage = "\u4f1a\u8a71\u3092\u9078\u629e\u3057\u307e\u3057\u305f", error = account.second)
        runtime.open(id)
    }
}
