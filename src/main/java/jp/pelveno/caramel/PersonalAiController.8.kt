package jp.pelveno.caramel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PersonalAiController(
    private val snapshot: () -> AiSnapshot?,
    private val localActions: Map<String, (JsonObject) -> Unit>,
    private val ui: (() -> Unit) -> Unit,
) : AutoCloseable {
    /**
     * A daemon thread, so pending work never keeps the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "personal-ai").apply { isDaemon = true }
    }
    private val generation = AtomicLong()
    @Volatile private var activeRequest: String? = null
    private var pending: Pair<AiSnapshot, JsonObject>? = null
    @Volatile private var uiPending: UiPending? = null
    @Volatile
    var state = AiState()
        private set
    val history: MutableList<AiChatMessage> = mutableListOf()
    @Volatile
    private var session = AiSession(1, "default", null, "", emptyList())

    // State shown while a settings change waits for the user's confirmation.
    private fun settingChangeState(
        summary: String,
        currentValue: JsonElement,
        change: JsonObject,
        state: AiState,
    ): AiState = state.copy(
        stage = "設定変更の確認待ち",
        confirmation = "$summary\n現在：${redact(currentValue)}\n変更：${redact(change)}",
    )

    private fun runLocalAction(epoch: Long, start: AiSnapshot, name: String, arguments: JsonObject) {
        // Skipped when a newer generation has started or the snapshot epoch moved since the call
        // began.
        if (epoch != generation.get()) return
        val latest = snapshot()
        if (latest?.epoch != start.epoch) return
        try {
            localActions.getValue(name).invoke(arguments)
        } catch (_: Exception) {
            completeUi(name, buildJsonObject {
                put("completed", false)
                put("reason", "画面を開けませんでした。")
            }, false)
        }
    }

    // State shown while a deletion of a single target waits for confirmation.
    private fun deletionTargetState(
        summary: String,
        arguments: Map<String, JsonElement>,
        fallback: String,
        state: AiState,
    ): AiState {
        // The first present key wins: path, then item_id, then account_id, then the fallback.
        val target = arguments["path"] ?: arguments["item_id"] ?: arguments["account_id"] ?: fallback
        return state.copy(
            stage = "削除の確認待ち",
            confirmation = "$summary\n対象：$target",
        )
    }

    // State shown while an action that includes deletions waits for confirmation.
    private fun deletionActionState(
        summary: String,
        name: String,
        arguments: Map<String, JsonElement>,
        state: AiState,
    ): AiState = state.copy(
        stage = "削除の確認待ち",
        confirmation = "$summary\n${actionLabel(name)}に削除が含まれます。対象と変更内容を確認してください。\n" +
            redact(JsonObject(arguments)),
    )

    private fun processToolCall(
        snapshot: AiSnapshot,
        epoch: Long,
        names: Set<String>,
        seenToolCalls: MutableMap<String, Pair<String, AiToolReply>>,
        stopTools: BooleanArray,
        readResults: StringBuilder,
        toolImages: MutableList<AiReferenceImage>,
        mutationCount: IntArray,
        finishedPlan: BooleanArray,
        request: String,
        requestId: String,
        allowAutoApproval: Boolean,
        activeResults: List<AiReferenceImage>,
        resume: Boolean,
        steps: MutableList<AutonomousStep>,
        action: IntArray,
        safety: String,
        warnings: Map<String, JsonElement>,
        baselineCheckpoint: JsonObject,
        call: AiToolCall,
    ): AiToolReply {
        current(snapshot, epoch)
        require(call.id.length in 1..200 && call.name in names) { "許可されていないAI工具です。" }
        // Tool ids must be 1 to 200 characters long, and only names in `names` may run. Each call
        // is checked before any state is touched.
        val signature = "${call.name}:${call.arguments}"
        // A repeated id returns the cached reply without running the tool again. The same id with
        // a different name or arguments fails the check.
        val previous = seenToolCalls[call.id]
        if (previous != null) {
            check(previous.first == signature) { "工具の呼出しIDが一致しません。" }
            return previous.second
        }
        // Set by finish_task, by a failed step or by the 50-call pause. Any new call after that
        // throws.
        check(!stopTools[0]) { "この依頼の工具は終了しています。" }
        // These keys are filled in by the app. `request_id` is allowed only for read_conversation.
        require(call.arguments.keys.none {
            it == "context" || it == "operation_id" ||
            (it == "request_id" && call.name != "read_conversation")
        }) { "工具の本人・依頼情報はアプリが設定します。" }
        // Saved before the tool runs with safeToContinue false, so an interrupted call is never
        // resumed as safe.
        session = session.copy(checkpoint = buildJsonObject {
            put("request", request)
            put("results", readResults.toString())
            put("context", snapshot.context ?: JsonNull)
            put("safeToContinue", false)
        })
        persist()
        // The output length and image list before the call let the reply carry only what this call
        // added.
        val beforeReadResults = readResults.length
        val beforeToolImages = toolImages.toList()
        val reply = try {
            // Counted before execution, so reads and failed calls also count toward the 50-call
            // pause.
            if (call.name != "finish_task") mutationCount[0]++
            if (call.name == "finish_task") {
                require(call.arguments.keys == setOf("message", "outcome"))
                val message = call.arguments.getValue("message").jsonPrimitive.content
                val outcome = call.arguments.getValue("outcome").jsonPrimitive.content
                // The outcome must be completed or incomplete. The message must be non-blank and
                // at most 16000 characters.
                require(message.isNotBlank() && message.length <= 16000 && outcome in setOf("completed", "incomplete"))
                rememberMessage("assistant", message)
                session = session.copy(checkpoint = null)
                updateRequest(outcome, message)
                publish {
                    it.copy(
                        stage = if (outcome == "completed") "完了" else "未完了",
                        assistantMessage = message,
                    )
                }
                finishedPlan[0] = true
                stopTools[0] = true
                AiToolReply("依頼の実結果を記録しました。", terminal = true)
            } else executeStep(
                requestId,
                readResults,
                toolImages,
                allowAutoApproval,
                snapshot,
                epoch,
                activeResults,
                resume,
                steps,
                action,
                safety,
                warnings,
                baselineCheckpoint,
                call.name,
                call.arguments,
                actionLabel(call.name),
            ).let { succeeded ->
            current(snapshot, epoch)
            // The error flag comes from the last recorded operation of this name in this request,
            // not from `succeeded`.
            val lastFailed = synchronized(history) {
                history.lastOrNull { it.requestId == requestId && it.role == "assistant" }
                    ?.operations?.lastOrNull { it.name == call.name }?.status == "failed"
            }
            if (!succeeded) stopTools[0] = true
            val output = readResults.substring(beforeReadResults).ifBlank {
                "現在の状態：${state.stage}。未確認の操作を成功にしません。"
            }
            val newToolImages = toolImages
                .filterNot { image -> beforeToolImages.any { it.bytes.contentEquals(image.bytes) } }
            AiToolReply(output, error = lastFailed, terminal = stopTools[0], images = newToolImages)
            }
        } catch (error: Exception) {
            current(snapshot, epoch)
            // These errors propagate uncached, so a later call with the same id runs again. Other
            // errors become a cached failed reply.
            if (
                error is InterruptedException ||
                error.message in setOf("outcome_unknown", "auth_required", "scope_changed")
            ) throw error
            val message = failureMessage(error.message)
            readResults.append("\n${call.name}：失敗。$message")
            updateRequest(
                operation = AiOperation(
                    name = call.name,
                    status = "failed",
                    resultSummary = message,
                    finishedAt = System.currentTimeMillis(),
                ),
            )
            AiToolReply(message, error = true)
        }
        current(snapshot, epoch)
        // After 50 non-finish calls without a stop, the results are saved as safe to continue and
        // the request pauses.
        if (!stopTools[0] && mutationCount[0] >= 50) {
            session = session.copy(checkpoint = buildJsonObject {
                put("request", request)
                put("results", readResults.toString())
                put("context", snapshot.context ?: JsonNull)
                put("safeToContinue", true)
            })
            updateRequest(
                "paused",
                "実行済みの結果を保存して区切りました。「続きを実行」から未完了分を続けられます。",
            )
            publish { it.copy(stage = "続行待ち", continuationPaused = true) }
            stopTools[0] = true
            // The terminal copy is the one cached, so a replayed id also ends the loop.
            return reply.copy(terminal = true).also {
                seenToolCalls[call.id] = signature to it
                persist()
            }
        }
        seenToolCalls[call.id] = signature to reply
        persist()
        return reply
    }

    fun completeUi(name: String, result: JsonElement, success: Boolean) {
        // Cleared before the session and account checks, so a mismatched result is dropped and not
        // retried.
        val operation = uiPending?.takeIf { it.operation.name == name } ?: return
        uiPending = null
        if (operation.sessionId != session.id) return
        val latest = snapshot() ?: return
        if (latest.account != operation.start.account || latest.context != operation.start.context) return
        publish { it.copy(awaitingUi = false) }
        // Runs on the single worker thread, then hops to the UI callback, keeping results in
        // submission order.
        worker.submit { ui { finishUi(operation, name, result, success) } }
    }

    private fun finishUi(operation: UiPending, name: String, result: JsonElement, completed: Boolean) {
        // Checked again because the session or snapshot can change between submit and run.
        if (operation.sessionId != session.id) return
        val latest = snapshot()
        if (latest == null || latest.account != operation.start.account || latest.context != operation.start.context) {
            return
        }
        launch("本人の画面操作の結果を確認しています") { _, _ ->
            activeRequest = operation.requestId
            val summary = "$name：${if (completed) "実操作の完了を確認" else "未完了。成功扱いや自動再送をしない"}。${redact(result)}"
            rememberMessage("tool", summary)
            updateRequest(
                if (completed) "completed" else "unconfirmed",
                operation = operation.operation.copy(
                    status = if (completed) "completed" else "unconfirmed",
                    resultSummary = redact(result).toString().take(1200),
                    finishedAt = System.currentTimeMillis(),
                ),
            )
            publish {
                it.copy(
                    busy = true,
                    stage = if (completed) "画面操作完了" else "結果の確認が必要",
                )
            }
            val checkpoint = operation.checkpoint
            if (checkpoint != null) {
                // Append the screen result to the saved results and resume the request.
                val previousResults = checkpoint["results"]?.jsonPrimitive?.content
                // Adding the pair to the map replaces the old "results" entry. Missing results
                // start from an empty string, e.g. "" + "\n" + summary.
                val resumedCheckpoint = JsonObject(
                    checkpoint + ("results" to JsonPrimitive((previousResults ?: "") + "\n" + summary))
                )
                worker.submit {
                    ui {
                        // The second argument is true when the screen operation was not confirmed
                        // complete.
                        send(
                            checkpoint.getValue("request").jsonPrimitive.content,
                            !completed,
                            resumedCheckpoint,
                        )
                    }
                }
            }
        }
    }

    fun inspectUiResult() {
        val operation = uiPending ?: return
        // Always reported as not completed, so no screen result is taken as success without a
        // read-only check.
        completeUi(operation.operation.name, buildJsonObject {
            put("completed", false)
            put("reason", "本人が画面操作を終えました。現在結果を読取専用で照合してください。")
        }, false)
    }
}
