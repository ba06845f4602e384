/*
 * Sends HTTP requests for a ChatGptPlanTransport and returns each response body as a JSONObject.
 * json issues a GET with an optional bearer token, and form issues a form-encoded POST; both run
 * through request on the IO dispatcher. Every open connection stays in a concurrent set, so cancel
 * can disconnect requests that are still in flight from another thread. A non-2xx status becomes a
 * ChatGptPlanFailure.http error, and an empty body yields an empty object.
 */
package jp.pelveno.caramel

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChatGptPlanHttp(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) : ChatGptPlanTransport {
    // Holds only in-flight connections; request adds one before use and removes it in finally.
    private val active = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    override fun cancel() {
        active.forEach { it.disconnect() }
    }

    override suspend fun json(url: String, token: String?): JSONObject =
        request(url, token, null)

    override suspend fun form(url: String, fields: Map<String, String>): JSONObject =
        request(url, null, ChatGptPlanProtocol.form(fields))

    private suspend fun request(
        value: String,
        bearer: String?,
        body: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        val url = URL(value)
        // The cap is counted in chars. Any POST gets 250,000, because the body check comes first;
        // a GET to the models URL gets 8,388,608 (8 × 1024 × 1024).
        val limit = when {
            body != null -> 250_000
            value == "https://api.openai.com/v1/models" -> 8_388_608
            else -> 250_000
        }
        val connection = openConnection(url)
        active += connection
        try {
            connection.apply {
                // With redirects off, a 3xx reply fails the 2xx check below and is thrown.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw ChatGptPlanFailure.http(
                    status,
                    connection.errorStream,
                    connection.getHeaderField("x-request-id"),
                )
            }
            val text = connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(4096)
                while (true) {
                    // Lets coroutine cancellation stop the loop between chunks.
                    ensureActive()
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // The check runs before append, so 249,000 chars plus a 4,096-char read throws
                    // instead of growing past the cap.
                    require(output.length + read <= limit) {
                        "ChatGPTの応答が大きすぎます。再接続してください。"
                    }
                    output.append(buffer, 0, read)
                }
                output.toString()
            }.orEmpty()
            if (text.isEmpty()) JSONObject() else try {
                JSONObject(text)
            } catch (e: Throwable) {
                throw ChatGptPlanException(
                    "invalid_response",
                    "ChatGPTの応答を確認できません。再接続してください。",
                )
            }
        } finally {
            // Removing the connection first stops cancel from reaching finished connections.
            active -= connection
            connection.disconnect()
        }
    }
}
