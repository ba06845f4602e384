/*
 * Sends a JSON request body as a streaming POST and reads the reply as server-sent events,
 * checking every output item against the kinds the caller allowed and gathering text deltas until
 * a completed event arrives. The public methods infer, response and toolResponse all run
 * streamResponse, differing only in whether delegation and named functions are permitted.
 * streamResponse registers each connection in a shared concurrent set, so cancel() can disconnect
 * it from any thread, and removes and disconnects it again on every exit. Any failure, local or
 * remote, leaves streamResponse through ChatGptPlanFailure.local carrying the request id when one
 * was received.
 */
package jp.pelveno.caramel

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * openConnection turns the endpoint URL into a connection; the default casts the result of
 * URL.openConnection.
 */
class ResponsesClient(
    private val endpoint: String = "https://api.openai.com/v1/responses",
    private val openConnection: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    }
) {
    // A concurrent key set, because cancel may iterate it while streamResponse calls on other
    // threads add and remove entries.
    private val active = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    // Only disconnects; entries stay in the set until each streamResponse's finally block removes
    // its own.
    fun cancel() { active.forEach { it.disconnect() } }
    // Reads one character at a time up to '\n' and drops a trailing '\r'. A blank line returns ""
    // (which ends an SSE event), while end of stream returns leftover text or null when nothing
    // was read.
    private fun line(input: BufferedReader): String? {
        val bytes = StringBuilder()
        while (true) {
            val value = input.read()
            if (value < 0) return bytes.toString().takeIf { bytes.isNotEmpty() }
            if (value == '\n'.code) return bytes.toString().trimEnd('\r')
            // A line that reaches 3,000,000 characters fails with an IllegalStateException.
            check(bytes.length < 3_000_000) { "ChatGPT\u306e\u5fdc\u7b54\u304c\u5927\u304d\u3059\u304e\u307e\u3059\u3002\u51e6\u7406\u3092\u5206\u3051\u3066\u304f\u3060\u3055\u3044\u3002" }
            bytes.append(value.toChar())
        }
    }
    // Accepts message and reasoning items always, web_search_call only when web is set, and
    // function_call only for a name in functions or delegate_task with delegation on. Items
    // without a content array pass after this type check; otherwise any refusal part fails.
    private fun item(
        value: JSONObject,
        web: Boolean,
        delegation: Boolean,
        functions: Set<String>
    ) {
        check(
            value.optString("type") in listOf("message", "reasoning") ||
                web && value.optString("type") == "web_search_call" ||
                value.optString("type") == "function_call" &&
                (value.optString("name") in functions ||
                    delegation && value.optString("name") == "delegate_task")
        ) { "\u8a31\u53ef\u3057\u3066\u3044\u306a\u3044\u64cd\u4f5c\u304c\u56de\u7b54\u306b\u542b\u307e\u308c\u3066\u3044\u307e\u3059\u3002" }
        val content = value.optJSONArray("content") ?: return
        for (index in 0 until content.length()) {
            check(content.getJSONObject(index).optString("type") != "refusal") {
                "ChatGPT\u304c\u3053\u306e\u4f9d\u983c\u3078\u306e\u56de\u7b54\u3092\u63a7\u3048\u307e\u3057\u305f\u3002\u4f9d\u983c\u5185\u5bb9\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002"
            }
        }
    }
    // Runs with delegation off and no functions, and returns only the assembled text.
    suspend fun infer(
        token: String,
        body: JSONObject,
        web: Boolean,
        onProgress: suspend (String, Int) -> Unit = { _, _ -> }
    ): String = response(token, body, web, false, onProgress).text
    // Allows delegation but no named functions.
    suspend fun response(
        token: String,
        body: JSONObject,
        web: Boolean,
        delegation: Boolean,
        onProgress: suspend (String, Int) -> Unit = { _, _ -> }
    ): ResponsesTurn =
        streamResponse(token, body, web, delegation, emptySet(), onProgress)
    // Allows the named functions and turns delegation off.
    suspend fun toolResponse(
        token: String,
        body: JSONObject,
        web: Boolean,
        functions: Set<String>,
        onProgress: suspend (String, Int) -> Unit
    ): ResponsesTurn =
        streamResponse(token, body, web, false, functions, onProgress)
    private suspend fun streamResponse(
        token: String,
        body: JSONObject,
        web: Boolean,
        delegation: Boolean,
        functions: Set<String>,
        onProgress: suspend (String, Int) -> Unit
    ): ResponsesTurn = coroutineScope {
        // The connection joins the active set before any I/O so cancel() can already reach it.
        val connection = openConnection(URL(endpoint))
        active.add(connection)
        // Drops the connection as soon as the surrounding scope is cancelled.
        val cancellationWatcher = launch(Dispatchers.IO) {
            // awaitCancellation never returns, so the disconnect runs only when this watcher is
            // cancelled, by the surrounding scope or by cancelAndJoin in the finally block.
            try { awaitCancellation() }
            finally { connection.disconnect() }
        }
        // Stays null until response headers arrive, so earlier failures carry no request id.
        var requestId: String? = null
        try {
            withContext(Dispatchers.IO) {
                    // Redirects are not followed; the read timeout limits each wait for data, so
                    // 35 seconds of silence mid-stream fails the call.
                    connection.instanceFollowRedirects = false; connection.connectTimeout = 10_000; connection.readTimeout = 35_000
                    connection.requestMethod = "POST"; connection.doOutput = true
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("Accept", "text/event-stream")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    val code = connection.responseCode; requestId = connection.getHeaderField("x-request-id")
                    // Any status outside 200..299 becomes a failure built from the error stream.
                    if (code !in 200..299) throw ChatGptPlanFailure.http(code, connection.errorStream, requestId)
                    // items is keyed by output_index and text by (output_index, content_index),
                    // both sorted so fallbacks keep server order; textLength totals characters
                    // across all text buffers.
                    var finalText: String? = null; var finalOutput = JSONArray(); val items = sortedMapOf<Int, JSONObject>(); val text = sortedMapOf<Pair<Int, Int>, StringBuilder>(compareBy<Pair<Int, Int>> { it.first }.thenBy { it.second }); var textLength = 0; val data = StringBuilder()
                    // Server-sent events: "data:" lines are joined until an empty line ends the event.
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { input -> while (finalText == null) {
                                // Checks for cancellation between lines; a null line ends the
                                // stream, leaving finalText null.
                                coroutineContext.ensureActive(); val read = line(input) ?: break
                                when {
                                    read.startsWith("data:") -> {
                                        // Strips "data:" and leading spaces and joins several data
                                        // lines with '\n', capped at 3,000,000 characters; event:,
                                        // id: and comment lines fall through the when unused.
                                        check(data.length + read.length <= 3_000_000); if (data.isNotEmpty()) data.append('\n'); data.append(read.substring(5).trimStart())
                                    }
                                    read.isEmpty() && data.isNotEmpty() -> {
                                        // A blank line dispatches the buffered event; the "[DONE]"
                                        // sentinel stops reading.
                                        val event = data.toString(); data.clear(); if (event == "[DONE]") break
                                        val json = JSONObject(event)
                                        // Unlisted event types are ignored. Both item events are
                                        // validated, but only done items are stored, at an index
                                        // from 0 to 199, and progress is labelled by item type.
                                        when (json.optString("type")) {
                                            "response.output_item.added", "response.output_item.done" -> { val value = json.getJSONObject("item"); item(value, web, delegation, functions); if (json.optString("type") == "response.output_item.done") { val index = json.getInt("output_index"); check(index in 0 until 200); items[index] = value }; onProgress(when (value.optString("type")) { "reasoning" -> "reasoning"; "web_search_call" -> "searching"; else -> "generating" }, textLength) }
                                            "response.output_text.delta", "response.output_text.done" -> {
                                                val done = json.optString("type") == "response.output_text.done"
                                                val key = Pair(json.getInt("output_index"), json.getInt("content_index")); check(key.first >= 0 && key.second >= 0)
                                                val value = json.getString(if (done) "text" else "delta")
                                                val current = text.getOrPut(key) { StringBuilder() }
                                                // A done event replaces its buffer, so the old
                                                // length is subtracted: 10 delta characters, then a
                                                // done text of 12, gives 10 + 12 - 10 = 12, never
                                                // above 400,000.
                                                val nextLength = textLength + value.length - if (done) current.length else 0; check(nextLength <= 400_000) { "ChatGPT\u306e\u5fdc\u7b54\u304c\u5927\u304d\u3059\u304e\u307e\u3059\u3002\u51e6\u7406\u3092\u5206\u3051\u3066\u304f\u3060\u3055\u3044\u3002" }
                                                if (done) current.setLength(0); current.append(value); textLength = nextLength; onProgress("generating", textLength)
                                            }
                                            "response.refusal.delta", "response.refusal.done" -> error("ChatGPT\u304c\u3053\u306e\u4f9d\u983c\u3078\u306e\u56de\u7b54\u3092\u63a7\u3048\u307e\u3057\u305f\u3002\u4f9d\u983c\u5185\u5bb9\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002")
                                            "response.completed" -> {
                                                val response = json.getJSONObject("response")
                                                // Any status other than completed fails here.
                                                check(response.optString("status") == "completed")
                                                // An empty final output falls back to the items collected while streaming.
                                                val output = response.getJSONArray("output").let { provided -> if (provided.length() == 0 && items.isNotEmpty()) JSONArray(items.values.toList()) else provided }
                                                // At most 200 output items; calls counts
                                                // function_call items.
                                                check(output.length() <= 200); val parts = mutableListOf<String>(); var calls = 0
                                                // Every final item is checked again, but only
                                                // output_text parts of message items contribute
                                                // text.
                                                for (index in 0 until output.length()) { val value = output.getJSONObject(index); item(value, web, delegation, functions); if (value.optString("type") == "function_call") calls += 1; if (value.optString("type") != "message") continue; val content = value.getJSONArray("content"); for (partIndex in 0 until content.length()) { val part = content.getJSONObject(partIndex); if (part.optString("type") == "output_text") parts.add(part.getString("text")) } }
                                                // If the final output holds no text, the streamed
                                                // buffers are joined in index order instead.
                                                val assembled = parts.joinToString("\n").ifBlank { text.values.joinToString("\n") }
                                                // Blank text passes only when some function call
                                                // exists and delegation or functions are enabled;
                                                // the UTF-8 size must stay within 400,000 bytes.
                                                check((assembled.isNotBlank() || calls > 0 && (delegation || functions.isNotEmpty())) && assembled.toByteArray(Charsets.UTF_8).size <= 400_000) { "ChatGPT\u306e\u56de\u7b54\u3092\u53d7\u3051\u53d6\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u51e6\u7406\u3092\u5206\u3051\u3066\u518d\u8a66\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002" }
                                                // Setting finalText ends the read loop; "complete"
                                                // is reported only for turns without function calls.
                                                finalText = assembled; finalOutput = output; if (calls == 0) onProgress("complete", assembled.length)
                                            }
                                            "response.created", "response.in_progress" -> onProgress("submitted", textLength)
                                            "response.failed", "error" -> {
                                                // response.failed carries a response object; an
                                                // error event does not, so the whole event is passed
                                                // instead.
                                                val response = json.optJSONObject("response")
                                                throw ChatGptPlanFailure.remote(null, response ?: json, requestId)
                                            }
                                            "response.incomplete" -> throw ChatGptPlanException("response_incomplete", ChatGptPlanFailure.message("response_incomplete"), requestId = requestId)
                                        }
                                    }
                                }
                            } }
                    // No response.completed before the stream ended means the turn was
                    // interrupted.
                    ResponsesTurn(finalText ?: throw ChatGptPlanException("stream_interrupted", ChatGptPlanFailure.message("stream_interrupted"), requestId = requestId), finalOutput)
                }
        } catch (exception: Exception) {
            // Under cancellation this rethrows CancellationException instead of wrapping it, so
            // cancellation keeps propagating.
            coroutineContext.ensureActive()
            throw ChatGptPlanFailure.local(exception, requestId)
        } finally {
            // Removal comes before disconnect so a concurrent cancel() stops seeing this
            // connection; joining the watcher ensures its own disconnect has finished before
            // returning.
            active.remove(connection)
            connection.disconnect()
            cancellationWatcher.cancelAndJoin()
        }
    }
}
