package jp.pelveno.caramel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject

internal class PersonalAiController(
    private val runtime: PersonalAiRuntime,
    private val snapshot: () -> AiSnapshot?,
    private val changed: (AiState) -> Unit,
) : AutoCloseable {
    private fun launch(
        stage: String,
        connection: Boolean = false,
        action: (AiSnapshot, Long) -> Unit,
    ) {
        val start = snapshot() ?: return
        // Only one task may run at a time; a second launch while one is running is silently
        // dropped.
        if (!running.compareAndSet(false, true)) {
            return
        }
        // Every launch bumps the generation, so a task can tell from its captured epoch whether a
        // later launch or a cancel has replaced it.
        val epoch = generation.incrementAndGet()
        pending = null
        publish {
            it.copy(
                busy = true,
                stage = stage,
                thread = emptyList(),
                reply = null,
            )
        }
        job = worker.submit {
            taskEpoch.set(epoch)
            try {
                current(start, epoch)
                action(start, epoch)
            } catch (error: Exception) {
                // Failures of a superseded task are discarded, so they cannot overwrite state that
                // belongs to newer work.
                if (epoch == generation.get()) {
                    // On "model_unavailable" the selected model is removed from the offered list,
                    // so it cannot be picked again this session.
                    if (error.message == "model_unavailable") {
                        publish {
                            it.copy(
                                models = it.models.filter { model -> model != it.model },
                            )
                        }
                    }
                    // Only connection-type launches reset the connection. A failed send leaves
                    // connected, models and efforts as they were.
                    if (connection) {
                        publish {
                            it.copy(
                                connected = false,
                                models = emptyList(),
                                reasoningEfforts = emptyMap(),
                            )
                        }
                    }
                    val message = failureMessage(error.message)
                    rememberMessage("assistant", message)
                    // "outcome_unknown" is recorded as unconfirmed rather than as an error,
                    // because the operation may have taken effect.
                    updateRequest(
                        kind = if (error.message == "outcome_unknown") "unconfirmed" else "error",
                        text = message,
                    )
                    publish {
                        it.copy(
                            stage = if (error.message == "outcome_unknown") "結果不明" else "失敗",
                            failure = message,
                        )
                    }
                }
            } finally {
                // Only the task whose epoch is still current may clear running and busy. After a
                // cancel, a late-finishing old task would otherwise release the flag that a newer
                // task now holds.
                if (epoch == generation.get()) {
                    running.set(false)
                    publish {
                        it.copy(
                            busy = false,
                        )
                    }
                }
                activeRequest = null
                taskEpoch.remove()
            }
        }
    }

    /**
     * A single worker thread runs tasks and persist() one after another, so they never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val generation = AtomicLong()
    private val running = AtomicBoolean()
    private val taskEpoch = ThreadLocal<Long>()

    private var job: Future<*>? = null
    private var boundAccount: String? = null
    private var loadedAccount: String? = null
    private var pending: Pair<AiSnapshot, JsonObject>? = null
    private val history = mutableListOf<AiChatMessage>()
    @Volatile
    private var session = AiSession()

    @Volatile
    private var activeRequest: String? = null
    @Volatile
    private var uiPending: UiPending? = null

    @Volatile
    private var state = AiState()

    fun openSettings() {
        if (!state.opened) {
            open()
        }
        publish {
            it.copy(opened = true, settings = true)
        }
    }

    fun showConversation() {
        publish {
            it.copy(settings = false)
        }
    }

    // Closing the screen never cancels AI work; the controller state stays for this session.
    fun dismiss() {
        publish {
            it.copy(opened = false)
        }
        if (!state.busy) {
            // Saving is skipped while a task runs; it is queued on the worker so it cannot overlap
            // a task.
            worker.submit { persist() }
        }
    }

    fun synchronize() {
        val account = snapshot()?.account
        // Nothing happens while the account stays the same, including when both are null.
        if (account == boundAccount) {
            return
        }
        // The outgoing account's session is saved before cancel and reset discard it.
        persist()
        cancel()
        boundAccount = account
        loadedAccount = null
        session = AiSession()
        clearHistory()
        state = AiState()
        changed(state)
        if (account != null) {
            connect(login = false)
        }
    }

    fun chooseModel(model: String) {
        // Ignored while busy or for a model the connection did not offer.
        if (state.busy || !state.models.contains(model)) {
            return
        }
        session = session.copy(
            model = model,
        )
        publish {
            it.copy(
                model = model,
                effort = session.modelEfforts[model] ?: "xhigh",
                notice = "",
            )
        }
        persist()
    }

    private fun progress(start: AiSnapshot, epoch: Long, text: String) {
        current(start, epoch)
        publish {
            it.copy(stage = text)
        }
    }

    private fun applyConnection(connection: AiConnection) {
        // A model already in the session is kept. Otherwise the preferred model is used if
        // offered, then the first one offered, or "" when the list is empty.
        val model = session.model.ifBlank {
            connection.models.firstOrNull { it == "gpt-6.1-sol" } ?: connection.models.firstOrNull().orEmpty()
        }
        session = session.copy(
            model = model,
        )
        publish {
            it.copy(
                connected = connection.connected,
                models = connection.models,
                model = model,
                effort = session.modelEfforts[model] ?: "xhigh",
                reasoningEfforts = connection.reasoningEfforts,
                accountLabel = connection.label,
                stage = if (connection.connected) "接続済み" else "本人のChatGPTに接続してください",
                accounts = connection.accounts,
                accountId = connection.accountId,
                welcome = connection.welcome,
            )
        }
    }

    fun connect(login: Boolean = true) {
        launch(if (login) "ChatGPTの接続を待っています" else "接続を確認しています", connection = true) { start, epoch ->
            val connection = runtime.connection(start.account, login) { progress(start, epoch, it) }
            current(start, epoch)
            restore(start.account)
            applyConnection(connection)
        }
    }

    fun addAccount() {
        launch("別のChatGPTアカウントへの接続を待っています", connection = true) { start, epoch ->
            val connection = runtime.addAccount(start.account) { progress(start, epoch, it) }
            current(start, epoch)
            applyConnection(connection)
        }
    }

    fun selectAccount(registration: String) {
        launch("ChatGPTアカウントを切り替えています", connection = true) { start, epoch ->
            val connection = runtime.selectAccount(start.account, registration)
            current(start, epoch)
            applyConnection(connection)
        }
    }

    fun acknowledge() {
        launch("接続を確認しました", connection = false) { start, epoch ->
            runtime.acknowledge(start.account)
            current(start, epoch)
            publish { it.copy(welcome = false, stage = "接続済み") }
        }
    }

    fun disconnect() {
        launch("接続を解除しています", connection = false) { start, epoch ->
            runtime.disconnect(start.account)
            current(start, epoch)
            clearHistory()
            publish {
                AiState(opened = true, stage = "接続を解除しました", settings = true)
            }
        }
    }

    fun cancel() {
        // The generation is bumped first, so the interrupted task's epoch checks fail and it
        // publishes nothing more.
        generation.incrementAndGet()
        runtime.cancel()
        job?.cancel(true)
        job = null
        pending = null
        // The flag is released at once, so a new launch can start even while the old thread is
        // still unwinding.
        running.set(false)
        activeRequest?.let { requestId ->
            // Operations still running in the matching assistant record are marked unconfirmed.
            synchronized(history) {
                val messageIndex = history.indexOfLast { it.requestId == requestId && it.role == "assistant" }
                if (messageIndex >= 0) {
                    val message = history[messageIndex]
                    val cancelledOperations = message.operations.map { operation ->
                        if (operation.status in setOf("running", "executing")) {
                            operation.copy(
                                status = "unconfirmed",
                                inlineResult = "中断のため結果を確認できていません。",
                            )
                        } else {
                            operation
                        }
                    }
                    history[messageIndex] = message.copy(
                        operations = cancelledOperations,
                        cancelled = true,
                    )
                }
            }
            updateRequest(kind = "cancelled")
        }
        uiPending = null
        publish {
            it.copy(
                busy = false,
                uiWaiting = false,
                stage = if (it.busy) "中断しました" else it.stage,
                reply = null,
                pendingComposer = null,
            )
        }
    }

    fun revealRequest(sessionId: String, requestId: String) {
        if (session.id == sessionId) {
            publish { it.copy(opened = true, settings = false, revealRequestId = requestId) }
        } else if (!state.busy) {
            publish { it.copy(opened = true, settings = false, revealRequestId = requestId) }
            openConversation(sessionId)
        }
    }

    fun send(
        request: String,
        recovery: Boolean = false,
        continuation: JsonObject? = null,
    ) {
        if (!state.canInfer) {
            publish {
                it.copy(stage = "モデルの確認が必要です", notice = it.modelNotice)
            }
            return
        }
        // The request needs text, an attachment or a reference, and at most 16,000 characters.
        if ((request.isBlank() && state.attachments.isEmpty() && state.references.isEmpty()) ||
            request.length > 16_000 ||
            state.busy ||
            state.uiWaiting ||
            !state.connected ||
            state.model.isBlank() ||
            state.confirmation != null ||
            state.welcome
        ) {
            return
        }
        // The settings are captured now, so changes made in the UI after sending do not affect
        // this request.
        val model = state.model
        val web = state.web
        val effort = state.effort
        val attachments = state.attachments
        val references = state.references
        launch("操作範囲を確認しています", connection = false) { start, epoch ->
            sendStart(request, effort, continuation, recovery,
                attachments, model, web, references, start, epoch)
        }
    }
}
