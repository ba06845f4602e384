package jp.pelveno.caramel

import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// This file is one excerpt of the controller class. It holds the fields used by the
// confirm-and-run flow for a pending deletion, plus shutdown.
// Members used here but declared in other excerpts:
//   private fun persist(): Boolean
//   fun updateRequest(status: String? = null, message: String? = null, operation: AiOperation? = null, operations: List<AiOperation>? = null, question: AiQuestion? = null)
//   private fun rememberMessage(role: String, text: String)
//   private fun publish(transform: (AiState) -> AiState)
//   private fun current(start: AiSnapshot, epoch: Long)
//   fun cancel()
//   fun send(request: String, confirmed: Boolean = false, arguments: JsonObject? = null)
//   companion object
class PersonalAiController (
    history: List<AiChatMessage>,
    session: AiSession,
    runtime: PersonalAiRuntime? = null,
    private val snapshot: () -> AiSnapshot?,
    private val execute: (JsonObject) -> JsonElement,
    private val ui: ((() -> Unit) -> Unit),
    private val refresh: () -> Unit,
    private val clientActions: Map<String, (JsonObject, () -> Unit) -> JsonElement> = emptyMap(),
    private val accountChanged: (AiSnapshot, JsonObject) -> Unit = { _, _ -> }
) : AutoCloseable {
    // Messages are copied here and again for the session, so neither list shares entries with the
    // caller.
    private val history = history.map { it.copy() }
    @Volatile private var session = session.copy(messages = history.map { it.copy() })
    private val runtime = runtime?.also { if (it.failedEntryCount() == 0 && it.lastFailure().isNotEmpty()) persist() }
        ?: PersonalAiRuntime.create(session.workRecords, onChange = ::persist)
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "caramel-personal-ai").apply { isDaemon = true }
    }
    private var draftSave: ScheduledFuture<*>? = null
    private val draftTimer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "caramel-personal-ai-draft-save").apply { isDaemon = true }
    }
    @Volatile private var activeRequest: String? = null
    @Volatile private var state = AiState()

    private fun confirmDelete(
        pending: Pair<AiSnapshot, Map<String, JsonElement>>,
        original: String?,
        resume: JsonObject?,
        start: AiSnapshot,
        epoch: Long
    ) {
        // The pending entry carries the snapshot it was confirmed against, so any change since
        // then stops the run here, before any work event or status update is recorded.
        if (start != pending.first) throw IllegalStateException("\u5bfe\u8c61\u304c\u5909\u66f4\u3055\u308c\u307e\u3057\u305f\u3002\u3082\u3046\u4e00\u5ea6\u4f9d\u983c\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
        activeRequest = original
        val action = pending.second.getValue("action").jsonPrimitive.content
        val requestId = UUID.randomUUID().toString()
        runtime.work(
            AiWorkEvent(
                requestId = requestId,
                sessionId = session.id,
                event = "started",
                state = state.opened,
                correlationId = original ?: requestId
            )
        )
        // Takes the newest assistant message for this request and its newest matching
        // "confirmation" operation, so the executing status replaces that entry; with no match a
        // new operation is built.
        val confirmation = synchronized(history) {
            history.asReversed().firstOrNull { it.requestId == original && it.role == "assistant" }
                ?.operations?.asReversed()
                ?.firstOrNull { it.name == action && it.status == "confirmation" }
        }
        val executing = confirmation?.copy(status = "executing") ?: AiOperation(
            name = action,
            status = "executing"
        )
        updateRequest(operation = executing)
        // current(start, epoch) runs before and after the action, and client actions get it as a
        // callback, so a change during execution also fails the outcome.
        val outcome = runCatching {
            current(start, epoch)
            val result = if (clientActions.containsKey(action)) {
                val client = clientActions.getValue(action)
                client(pending.second.getValue("arguments").jsonObject) { current(start, epoch) }
            } else {
                execute(
                    JsonObject(
                        pending.second + buildJsonObject {
                            // confirm_delete is always added; confirm_action is added only for
                            // AI_USER_CHANGES actions.
                            put("confirm_delete", true)
                            if (action in AI_USER_CHANGES) put("confirm_action", true)
                        }
                    )
                )
            }
            current(start, epoch)
            result
        }
        // On failure the "error" event is written in the finally block even if updateRequest
        // throws, the original throwable is rethrown, and no "completed" event is written.
        outcome.exceptionOrNull()?.let {
            try {
                // Only ordinary exceptions mark the operation as failed; the error event is always recorded.
                if (it is Exception) {
                    // An "outcome_unknown" message becomes "unconfirmed" rather than "failed", so
                    // it is kept apart from a clear failure.
                    updateRequest(operation = executing.copy(
                        status = if (it.message == "outcome_unknown") "unconfirmed" else "failed",
                        message = failureMessage(it.message),
                        updatedAt = System.currentTimeMillis()
                    ))
                }
            } finally {
                runtime.work(
                    AiWorkEvent(
                        requestId = requestId,
                        sessionId = session.id,
                        event = "error",
                        state = state.opened,
                        correlationId = original ?: requestId
                    )
                )
            }
            throw it
        }
        runtime.work(
            AiWorkEvent(
                requestId = requestId,
                sessionId = session.id,
                event = "completed",
                state = state.opened,
                correlationId = original ?: requestId
            )
        )
        val result = outcome.getOrThrow()
        // The redacted result is cut to 24,000 characters before it is stored as a tool message.
        val resultText = "$action\uff1a\u672c\u4eba\u304c\u78ba\u8a8d\u3057\u3066\u5b9f\u884c\u6e08\u307f\u3002${redact(result).toString().take(24_000)}"
        rememberMessage("tool", resultText)
        updateRequest(
            status = "completed",
            message = "\u78ba\u8a8d\u3057\u305f\u64cd\u4f5c\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002",
            operation = executing.copy(
                status = "completed",
                message = "\u672c\u4eba\u306e\u78ba\u8a8d\u5f8c\u306b\u5b9f\u7d50\u679c\u3092\u78ba\u8a8d\u3057\u307e\u3057\u305f\u3002",
                updatedAt = System.currentTimeMillis()
            )
        )
        publish {
            it.copy(
                status = "\u5b8c\u4e86",
                message = "\u78ba\u8a8d\u3057\u305f\u64cd\u4f5c\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002",
                events = it.events + "\u64cd\u4f5c\uff1a\u5fdc\u7b54\u3092\u78ba\u8a8d",
                pending = null
            )
        }
        // A sign-out or role change hands the result to the UI instead of a plain refresh.
        if (action in AI_USER_CHANGES &&
            (result as? JsonObject)?.get("account_change")?.jsonPrimitive?.content in setOf("signed_out", "role_changed")
        ) {
            // The account is cleared and persisted before the UI is told; the return skips the
            // refresh and the resume. accountChanged runs only if the snapshot still equals start.
            this.session = this.session.copy(account = null)
            persist()
            ui { if (snapshot() == start) accountChanged(start, result.jsonObject) }
            return
        }
        ui(refresh)
        // Resume the interrupted request with the confirmed result appended.
        resume?.let { pending ->
            val replacement = (pending["results"]?.jsonPrimitive?.content.orEmpty() + "\n" + resultText)
            val value = JsonObject(pending + ("results" to JsonPrimitive(replacement)))
            // The resend goes through the worker queue first, then runs on the UI thread, so it
            // comes after any work already queued.
            worker.submit(Runnable {
                ui { send(
                    pending.getValue("request").jsonPrimitive.content,
                    arguments = value
                ) }
            })
        }
    }

    override fun close() {
        // Cancel comes first and persist follows, so the saved state reflects the cancellation
        // before the executors and runtime are shut down.
        cancel()
        persist()
        draftSave?.cancel(false)
        draftTimer.shutdownNow()
        runtime.close()
        worker.shutdownNow()
    }

}
