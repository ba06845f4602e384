/*
 * Turns failed ChatGPT requests into ChatGptPlanException values that carry a short code and a
 * Japanese message for the user. The http function reads an error response body and hands the
 * parsed JSON to remote, which takes a code from it and looks up the text through message. The
 * local function classifies thrown exceptions the same way. The compiled code pattern is the only
 * state kept between calls.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object ChatGptPlanFailure {
    /**
     * Known codes map to fixed texts. Any other code falls back on the HTTP status, so
     * message("foo", 503) gives the server_error text, while message("foo", null) or
     * message("foo", 404) gives the generic text.
     */
    fun message(code: String, status: Int? = null): String =
        when (code) {
            "server_error" -> "ChatGPT側で一時的に処理できません。時間をおいて再試行してください。"
            "subscription_sharing_user_unavailable" -> "ChatGPT側で一時的に処理できません。時間をおいて再試行してください。"
            "subscription_sharing_usage_unavailable" -> "ChatGPT側で一時的に処理できません。時間をおいて再試行してください。"
            "permission_required" -> "ChatGPTの契約利用の許可または利用条件を確認してください。"
            "subscription_sharing_user_not_eligible" -> "ChatGPTの契約利用の許可または利用条件を確認してください。"
            "chatpass_v2_invalid_authorization_context" -> "ChatGPTの契約利用の許可または利用条件を確認してください。"
            "chatpass_v2_scope_not_authorized" -> "ChatGPTの契約利用の許可または利用条件を確認してください。"
            "http_403" -> "ChatGPTの契約利用の許可または利用条件を確認してください。"
            "model_unavailable" -> "選択したGPTモデルは現在のアカウントで利用できません。モデルを選び直してください。"
            "unsupported_model" -> "選択したGPTモデルは現在のアカウントで利用できません。モデルを選び直してください。"
            "model_not_available" -> "選択したGPTモデルは現在のアカウントで利用できません。モデルを選び直してください。"
            "model_not_found" -> "選択したGPTモデルは現在のアカウントで利用できません。モデルを選び直してください。"
            "model_access_denied" -> "選択したGPTモデルは現在のアカウントで利用できません。モデルを選び直してください。"
            "rate_limit_exceeded" -> "ChatGPT側で利用が制限されています。時間を置くか、ChatGPT側の利用設定を確認してください。"
            "http_429" -> "ChatGPT側で利用が制限されています。時間を置くか、ChatGPT側の利用設定を確認してください。"
            "slow_down" -> "ChatGPT側で利用が制限されています。時間を置くか、ChatGPT側の利用設定を確認してください。"
            "subscription_sharing_usage_limit_exceeded" -> "ChatGPTの利用上限に達しました。ChatGPTの設定「利用状況」で、契約全体とこのアプリの上限を確認してください。"
            "delegation_limit" -> "Ultraの分担上限に達しました。依頼を分けてください。"
            "subscription_sharing_unsupported_capability" -> "ChatGPTへ送る要求の形式に対応していません。アプリの設定を確認してください。"
            "subscription_sharing_route_not_supported" -> "ChatGPTへ送る要求の形式に対応していません。アプリの設定を確認してください。"
            "reasoning_effort_unsupported" -> "選択した推論強度をこのモデル・接続で利用できません。設定を確認してください。"
            "login_in_progress" -> "ChatGPTの接続が完了してから送信してください。"
            "invalid_grant" -> "ChatGPTの接続を確認してください。Continue with ChatGPTから接続してください。"
            "http_401" -> "ChatGPTの接続を確認してください。Continue with ChatGPTから接続してください。"
            "authentication_required" -> "ChatGPTの接続を確認してください。Continue with ChatGPTから接続してください。"
            "subscription_sharing_invalid_user" -> "ChatGPTの接続を確認してください。Continue with ChatGPTから接続してください。"
            "request_timeout" -> "ChatGPTの処理が時間上限に達しました。再試行してください。"
            "connection_error" -> "ChatGPTとの通信が途切れました。通信を確認して再試行してください。"
            "stream_interrupted" -> "ChatGPTの回答が途中で終了しました。再試行してください。"
            "response_incomplete" -> "ChatGPTの回答が途中で終了しました。再試行してください。"
            "cancelled" -> "GPTの処理を中断しました。"
            else -> when (status) {
                // These recursive calls pass no status, but each code they pass is listed above,
                // so the recursion stops after one step.
                400, 422 -> message("subscription_sharing_unsupported_capability")
                401 -> message("http_401")
                403 -> message("http_403")
                429 -> message("http_429")
                else -> if (status != null && status >= 500) message("server_error") else "ChatGPTの回答を完了できません。接続とモデルを確認して再試行してください。"
            }
        }

    /**
     * An accepted code starts with a lowercase letter and uses only lowercase letters, digits and
     * underscores, up to 100 characters; anything else from the server is dropped.
     */
    private val remoteCode = Regex("[a-z][a-z0-9_]{0,99}")

    fun remote(
        status: Int?,
        body: JSONObject?,
        requestId: String?,
        fallback: String = "response_failed",
    ): ChatGptPlanException {
        // The error details may be a nested "error" object or the body itself.
        val error = body?.optJSONObject("error") ?: body
        // A top-level "error" field that is a plain string also counts as the code.
        val raw = (error?.opt("code") as? String) ?: (body?.opt("error") as? String)
        val normalized = raw?.takeIf { it.matches(remoteCode) }
        // For example, status 404 with no usable code becomes "http_404", while a null or 2xx
        // status uses the fallback.
        val code = normalized ?: if (status in 400..599) "http_$status" else fallback
        val param = error?.opt("param") as? String
        // A 403 whose param is "model" shows the model-unavailable text but keeps its original
        // code.
        return ChatGptPlanException(
            code = code,
            message = message(
                if (status == 403 && param == "model") "model_unavailable" else code,
                status,
            ),
            status = status,
            requestId = requestId,
            param = param,
        )
    }

    suspend fun http(status: Int, body: InputStream?, requestId: String?): ChatGptPlanException {
        val text = StringBuilder()
        var large = false
        try {
            body?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                val buffer = CharArray(4096)
                while (true) {
                    // This throws if the coroutine was cancelled, so a long body stops being read
                    // between chunks.
                    coroutineContext.ensureActive()
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Bodies beyond this size are not parsed.
                    if (text.length + read > 250_000) {
                        // Oversized bodies are not parsed at all, so the code comes from the
                        // status alone.
                        large = true
                        break
                    }
                    text.append(buffer, 0, read)
                }
            }
        } catch (_: IOException) {
            // A failed read is handled like an oversized body: no JSON is parsed.
            large = true
        }
        val json = if (large) null else try {
            JSONObject(text.toString())
        } catch (_: Throwable) {
            null
        }
        return remote(status, json, requestId)
    }

    fun local(error: Exception, requestId: String? = null): ChatGptPlanException {
        // Already classified exceptions are returned unchanged, and the requestId argument is
        // ignored.
        if (error is ChatGptPlanException) {
            return error
        }
        // The order matters. TimeoutCancellationException is a CancellationException, and
        // SocketTimeoutException is an IOException, so the timeout cases must be checked first.
        // The "native_error" code has no text of its own and gets the generic message.
        val code = when (error) {
            is TimeoutCancellationException, is SocketTimeoutException -> "request_timeout"
            is CancellationException -> "cancelled"
            is IOException -> "connection_error"
            else -> "native_error"
        }
        return ChatGptPlanException(
            code = code,
            message = message(code),
            requestId = requestId,
        )
    }
}
