/*
 * Manages a feedback form's draft through editing, image loading, sending and status checks, and
 * passes each new immutable FeedbackState to changed. Slow work runs on one background thread, and
 * its result is handed back through ui. A result is applied only if its epoch token is still
 * current and the sender's account has not changed. While busy, edits are refused. Each edit makes
 * a new request id and sets the status back to draft, so a delivery result always belongs to the
 * exact content that was sent.
 */
package jp.pelveno.caramel

import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class FeedbackController(
    private val sender: () -> FeedbackSender?,
    private val send: (JsonObject) -> JsonObject,
    private val read: (String) -> JsonObject,
    private val ui: (() -> Unit) -> Unit,
    private val changed: (FeedbackState) -> Unit,
    private val completed: (JsonObject, Boolean) -> Unit = {_, _ -> },
) : AutoCloseable {
    // A single thread means at most one load, send or read runs at a time, in the order submitted;
    // it is a daemon so it does not keep the JVM alive.
    private val worker = Executors.newSingleThreadExecutor {runnable ->
        Thread(runnable, "caramel-feedback").apply {isDaemon = true}
    }
    // Bumped for each background job so that stale results are ignored.
    private var epoch = 0L
    // Kept so reset can cancel the latest background job.
    private var job: Future<*>? = null
    // Volatile makes each published snapshot visible to readers on other threads.
    @Volatile
    var state = FeedbackState()
        private set

    private fun publish(value: FeedbackState) {
        // Stored before notifying, so a listener that reads state sees the same value it was
        // given.
        state = value
        changed(value)
    }

    // Returns quietly when there is no sender. An existing non-blank draft keeps its own text and
    // category; for example, a draft "hello" survives open("new", "bug") unchanged.
    fun open(content: String = "", category: String = "inquiry") {
        val current = sender() ?: return

        // Throws for an unknown category or content over 5,000 characters, even if a job is
        // running.
        require(category in FEEDBACK_CATEGORIES && content.length <= 5_000)

        if (state.busy) {
            return
        }

        // A different account, or a draft already sent, starts over from a fresh state so old
        // content never carries across.
        if (state.sender?.account != current.account || state.status == "sent") {
            publish(FeedbackState(sender = current))
        }
        publish(
            state.copy(
                opened = true,
                sender = current,
                category = if (state.content.isNotBlank()) state.category else category,
                content = state.content.ifBlank {content},
            )
        )
    }

    fun dismiss() {
        if (state.busy) {
            return
        }
        // An unsent draft reports its request id and status to completed with false when it is
        // closed.
        if (state.status != "sent") {
            completed(
                buildJsonObject {
                    put("request_id", state.requestId)
                    put("delivery_status", state.status)
                },
                false
            )
        }
        // After a successful send the form is cleared for the current sender; otherwise the draft
        // is kept and only hidden.
        publish(if (state.status == "sent") FeedbackState(sender = sender()) else state.copy(opened = false))
    }

    private fun edit(transform: (FeedbackState) -> FeedbackState) {
        if (state.busy) {
            return
        }
        val edited = transform(state)
        // A fresh request id keeps a later send apart from any earlier attempt with different
        // content, and clears any old message.
        publish(edited.copy(requestId = UUID.randomUUID().toString(), status = "draft", message = ""))
    }

    fun content(value: String) {
        // Content over the limit is ignored here, while open throws for it.
        if (value.length <= 5_000) {
            edit {it.copy(content = value)}
        }
    }

    fun category(value: String) {
        require(value in FEEDBACK_CATEGORIES)
        edit {it.copy(category = value)}
    }

    fun attach(image: FeedbackImage) {
        // The limit is 500 × 1024 = 512,000 bytes; larger images throw.
        require(image.bytes.size <= 500 * 1024)
        edit {it.copy(image = image)}
    }

    fun removeImage() {
        edit {it.copy(image = null)}
    }

    fun attachmentError(message: String) {
        if (!state.busy) {
            publish(state.copy(message = message))
        }
    }

    fun loadImage(load: () -> FeedbackImage) {
        if (state.busy || !state.opened) {
            return
        }
        val draft = state
        // Each new job takes a new token, so the result of an older job fails the check below.
        val token = ++epoch
        publish(state.copy(busy = true, message = "画像を読み込んでいます。"))
        job = worker.submit {
            try {
                val image = load()
                ui {
                    // The result is dropped if reset or another job has advanced the epoch, or if
                    // the signed-in account changed during the load.
                    if (token == epoch && sender()?.account == draft.sender?.account) {
                        publish(
                            state.copy(
                                busy = false,
                                image = image,
                                requestId = UUID.randomUUID().toString(),
                                status = "draft",
                                message = ""
                            )
                        )
                    }
                }
            } catch (error: Exception) {
                ui {
                    if (token == epoch && sender()?.account == draft.sender?.account) {
                        publish(state.copy(busy = false, message = error.message ?: "画像を読み込めませんでした。もう一度選んでください。"))
                    }
                }
            }
        }
    }

    fun submit() {
        if (state.busy || state.content.isBlank() || state.status in setOf("sent", "expired")) {
            return
        }
        // A retry after failure goes out under a new request id; draft is captured after this, so
        // the payload carries the new id.
        if (state.status == "failed") {
            publish(state.copy(requestId = UUID.randomUUID().toString()))
        }

        val draft = state
        val current = sender() ?: return
        if (current.account != draft.sender?.account) {
            return
        }

        val payload = buildJsonObject {
            put("request_id", draft.requestId)
            put("category", draft.category)
            put("content", draft.content)
            draft.image?.let {
                put(
                    "image",
                    buildJsonObject {
                        put("name", it.name)
                        put("mime", it.mime)
                        put("base64", Base64.getEncoder().encodeToString(it.bytes))
                    },
                )
            }
        }
        run(draft) {send(payload)}
    }

    fun checkStatus() {
        val draft = state
        if (state.busy || draft.status == "sent") {
            return
        }
        run(draft) {read(draft.requestId)}
    }

    // Shared by submit and checkStatus: runs operation off the UI thread, checks the reply, then
    // maps its delivery status to a message.
    private fun run(draft: FeedbackState, operation: () -> JsonObject) {
        val token = ++epoch
        publish(state.copy(busy = true, message = "送信を確認しています。"))
        job = worker.submit {
            try {
                val result = operation()
                // A reply for another request id throws here, and that ends in the unknown status
                // below.
                check(result["request_id"] == JsonPrimitive(draft.requestId))
                val status = result.getValue("delivery_status").jsonPrimitive.content
                require(
                    status in setOf(
                        "sent",
                        "failed",
                        "unknown",
                        "sending",
                        "expired",
                        "not_found",
                    )
                )
                ui {
                    if (token != epoch || sender()?.account != draft.sender?.account) {
                        return@ui
                    }
                    val message = when (status) {
                        "sent" -> "送信しました。ありがとうございます。"
                        "failed" -> "送信できませんでした。内容を残しています。もう一度送信できます。"
                        "sending" -> "送信の確認中です。少し待ってから送信状況を確認してください。"
                        "expired" -> "送信結果を確認できません。システム管理者へ確認してください。"
                        "not_found" -> "送信の記録が見つかりません。同じ内容で再試行できます。"
                        else -> "送信結果を確認できません。同じ内容で再試行できます。"
                    }
                    // "sent" and "expired" then block submit, and "sent" also blocks checkStatus.
                    publish(state.copy(busy = false, status = status, message = message))
                    if (status == "sent") {
                        completed(buildJsonObject {
                            put("request_id", draft.requestId)
                            put("delivery_status", status)
                            put("category", draft.category)
                        }, true)
                    }
                }
            } catch (error: Exception) {
                // Any failure, including a bad reply, leaves the content in place with status
                // unknown, so the user can check or resend.
                ui {
                    if (token == epoch && sender()?.account == draft.sender?.account) {
                        publish(
                            state.copy(
                                busy = false,
                                status = "unknown",
                                message = "送信結果を確認できません。内容を残しています。送信状況を確認してください。"
                            )
                        )
                    }
                }
            }
        }
    }

    fun reset() {
        // Bumping the epoch makes queued ui callbacks ignore their results; cancel(true) also
        // interrupts a running job.
        epoch++
        job?.cancel(true)
        publish(FeedbackState())
    }

    override fun close() {
        reset()
        // reset runs first, so no late result is published after shutdown.
        worker.shutdownNow()
    }
}
