/*
 * Runs a browser login for one account. It picks a stored profile unless `add` is set, then opens
 * the authorization endpoint with a PKCE challenge and a random state and nonce. It waits on a
 * local socket for the redirect, exchanges the returned code for tokens, and stores the profile as
 * active. `pendingServer` holds the listening socket for the whole login, and the finally block
 * clears it only if it still refers to this socket. The profile list is saved before the token
 * request, and `active` is set only after the token checks return.
 */
package jp.pelveno.caramel

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Used both as the reader's buffer size and as the longest request line accepted.
 */
private const val HTTP_LINE_LIMIT = 8192
/**
 * Caps the header block; each header line counts its length plus two for CRLF, so "Host: x" adds
 * 9.
 */
private const val HTTP_HEADER_BYTES = 16384
private const val HTTP_HEADER_LINE_LIMIT = 4096

// Reads one line of at most maxLength chars; null on end of stream or an overlong line.
private fun readHttpLine(reader: BufferedReader, maxLength: Int): String? {
    val line = StringBuilder()
    // The loop stops once maxLength chars are stored without a newline, so a 4096-char header with
    // no '\n' yields null and is not split.
    while (line.length < maxLength) {
        val value = reader.read()
        if (value < 0) return null
        if (value == '\n'.code) return line.toString().trimEnd(*charArrayOf())
        line.append(value.toChar())
    }
    return null
}

suspend fun ChatGptPlanAuth.runLogin(scope: CoroutineScope, uid: String, add: Boolean) {
    val root = read(uid)
    // Parses as `if (add) null else (selected(root) ?: …)`, so a true `add` always starts with no
    // profile; otherwise the fallback is the last profile with an empty subject.
    val selected = if (add) null else selected(root) ?: profiles(root).lastOrNull {
        it.optString("subject").isEmpty()
    }
    val discovery = discovery()
    val state = ChatGptPlanProtocol.random()
    val nonce = ChatGptPlanProtocol.random()
    val verifier = ChatGptPlanProtocol.random()
    val server = ServerSocket()
    server.bind(
        InetSocketAddress(
            InetAddress.getByName(""),
            0,
        ),
    )
    // The one-second accept timeout wakes the loop so ensureActive can end it when the scope is
    // cancelled.
    server.soTimeout = 1_000
    pendingServer.set(server)
    try {
        val redirect = "http://127.0.0.1:${server.localPort}/auth/callback"
        val clientId = selected?.getString("client_id") ?: "dynamic_agent_client"
        val query = linkedMapOf(
            "client_id" to clientId,
            "ext_agent_host_id" to host(),
            "response_type" to "code",
            "redirect_uri" to redirect,
            "scope" to "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct",
            "resource" to "https://api.openai.com/v1",
            "state" to state,
            "nonce" to nonce,
            "code_challenge_method" to "",
            "code_challenge" to ChatGptPlanProtocol.challenge(verifier),
        )
        if (selected == null) query["agent_name_hint"] = "Caramel Android"
        openBrowser(
            discovery.getString("authorization_endpoint") +
                "?" +
                ChatGptPlanProtocol.form(query),
        )
        var callback: Pair<String, String>? = null
        // Each connection is handled and closed in turn. Only a valid callback ends the loop:
        // invalid requests get a 400, and unreadable ones get no reply.
        while (callback == null) {
            scope.ensureActive()
            val socket = try {
                server.accept()
            } catch (e: SocketTimeoutException) {
                continue
            }
            socket.use {
                try {
                    // A stalled client raises SocketTimeoutException after two seconds. Being an
                    // IOException, it is caught at the bottom and the loop accepts the next
                    // connection.
                    socket.soTimeout = 2_000
                    val reader = BufferedReader(
                        InputStreamReader(socket.getInputStream(), Charsets.US_ASCII),
                        HTTP_LINE_LIMIT,
                    )
                    val requestLine = readHttpLine(reader, HTTP_LINE_LIMIT)
                    if (requestLine != null) {
                        val parts = requestLine.split(*charArrayOf())
                        val target = parts.getOrElse(1) { "" }
                        val headers = mutableListOf<String>()
                        var headerBytes = 0
                        var headersTerminated = false
                        while (headerBytes < HTTP_HEADER_BYTES) {
                            val headerLine = readHttpLine(reader, HTTP_HEADER_LINE_LIMIT) ?: break
                            // Counts are taken before the empty-line check, so the terminating
                            // blank line also adds 2.
                            headerBytes += headerLine.length + 2
                            if (headerLine.isEmpty()) {
                                headersTerminated = true
                                break
                            }
                            headers += headerLine
                        }
                        val hosts = headers
                            .filter { it.startsWith("Host:", ignoreCase = true) }
                            .map { it.substringAfter(':').trim() }
                        // Every check must pass. The request needs three parts, a GET method, an
                        // HTTP/1.x version, a complete header block under the byte cap, and
                        // exactly one Host header. It must also carry a callback target that
                        // relatedCallback accepts for this login's state.
                        val valid = parts.size == 3 &&
                            parts[0] == "GET" &&
                            parts[2].startsWith("HTTP/1.") &&
                            headersTerminated &&
                            headerBytes < HTTP_HEADER_BYTES &&
                            hosts == listOf("${server.localPort}") &&
                            ChatGptPlanProtocol.relatedCallback(target, state)
                        if (valid) {
                            val result = runCatching {
                                ChatGptPlanProtocol.callback(
                                    target,
                                    state,
                                    selected?.getString("client_id"),
                                )
                            }
                            val script = "history.replaceState(null, \"\", \"/auth/complete\");"
                            // The CSP hash is taken over the exact `script` bytes, so editing the
                            // script keeps the header and the inline script in step.
                            val hash = encode64(
                                MessageDigest.getInstance("SHA-256").digest(script.toByteArray()),
                            )
                            val body = "<!doctype html><html lang=\"ja\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Caramel</title><p>認証結果を受け取りました。Caramelへ戻ってください。</p><script>$script</script></html>"
                                .toByteArray()
                            socket.getOutputStream().write(
                                (
                                    "HTTP/1.1 200 OK\r\n" +
                                        "Content-Type: text/html; charset=utf-8\r\n" +
                                        "Cache-Control: no-store\r\n" +
                                        "Referrer-Policy: no-referrer\r\n" +
                                        "Content-Security-Policy: default-src 'none'; script-src 'sha256-$hash'; frame-ancestors 'none'; base-uri 'none'\r\n" +
                                        "Content-Length: ${body.size}\r\n" +
                                        "Connection: close\r\n\r\n"
                                    ).toByteArray(Charsets.US_ASCII) +
                                    body,
                            )
                            callback = result.getOrThrow()
                        } else {
                            socket.getOutputStream().write(
                                (
                                    "HTTP/1.1 400 Bad Request\r\n" +
                                        "Cache-Control: no-store\r\n" +
                                        "Referrer-Policy: no-referrer\r\n" +
                                        "Content-Length: 0\r\n" +
                                        "Connection: close\r\n\r\n"
                                    ).toByteArray(),
                            )
                        }
                    }
                } catch (e: IOException) {
                    // Rethrows if the scope was cancelled; otherwise the IO failure is dropped and
                    // the loop waits for another connection.
                    scope.ensureActive()
                }
            }
        }
        val (callbackClientId, code) = checkNotNull(callback)
        // Without a selected profile, a profile with the callback's client id is reused. Failing
        // that, a new one with a random identifier is appended to root's profiles array.
        val profile = if (selected == null) profiles(root).firstOrNull {
            it.getString("client_id") == callbackClientId
        } ?: JSONObject()
            .put("", ChatGptPlanProtocol.random())
            .put("client_id", callbackClientId)
            .also { profile ->
                root.getJSONArray("profiles").put(profile)
            }
        else selected
        // Saved before waiting and the token request, so a new profile stays stored even if those
        // later steps throw.
        vault.write(uid, root)
        awaitForeground()
        scope.ensureActive()
        val tokens = http.form(
            discovery.getString("token_endpoint"),
            mapOf(
                "grant_type" to "authorization_code",
                "client_id" to callbackClientId,
                "code" to code,
                "code_verifier" to verifier,
                "redirect_uri" to redirect,
                "resource" to "https://api.openai.com/v1",
            ),
        )
        checkpoint(uid, root, profile, tokens, nonce)
        validatePending(uid, root, profile, discovery)
        scope.ensureActive()
        // Marks the profile active only after checkpoint and validatePending have returned, then
        // persists that choice.
        root.put("active", profile.getString(""))
        vault.write(uid, root)
        if ("chatgpt.tokens.use.direct" in scopes(profile)) models(uid, root, profile)
    } finally {
        // Leaves `pendingServer` untouched if another server has already replaced this one.
        pendingServer.compareAndSet(server, null)
        server.close()
    }
}
