/*
 * Normalizes an error's code, status, request id and param, then classifies it as
 * model-unavailable or usage-limited and serializes the kept fields. Invalid values are replaced
 * by a fallback code or by null.
 */
package jp.pelveno.caramel

import org.json.JSONObject

/** Error from the ChatGPT plan flow; fields that don't match their expected format are dropped. */
class ChatGptPlanException(
    code: String,
    message: String,
    status: Int? = null,
    requestId: String? = null,
    param: String? = null,
) : Exception(message) {
    /**
     * Must be 1–100 lowercase characters starting with a letter; for example "Rate-Limit" becomes
     * "native_error".
     */
    val code = code.takeIf { it.matches(Regex("[a-z][a-z0-9_]{0,99}")) } ?: "native_error"
    /**
     * Only HTTP error codes survive; 200 or 600 become null.
     */
    val status = status?.takeIf { it in 400..599 }
    val requestId = requestId?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,200}")) }
    val param = param?.takeIf { it.matches(Regex("[A-Za-z0-9_.\\[\\]]{1,200}")) }

    /**
     * True for a listed code, or for a 403 whose param is exactly "model".
     */
    val modelUnavailable: Boolean get() =
        code in listOf("model_unavailable", "model_not_found", "model_not_available", "unsupported_model", "model_access_denied") ||
            (status == 403 && param == "model")

    /**
     * Listed codes always count; otherwise any 429 counts unless its code names another cause. For
     * example, status 429 with "native_error" is true, but with "server_error" it is false.
     */
    val usageLimited: Boolean
        get() = code in listOf(
            "subscription_sharing_usage_limit_exceeded",
            "rate_limit_exceeded",
            "slow_down",
            "http_429",
        ) || (status == 429 && code !in listOf(
            "cancelled",
            "request_timeout",
            "connection_error",
            "response_incomplete",
            "stream_interrupted",
            "model_unavailable",
            "login_in_progress",
            "subscription_sharing_usage_unavailable",
            "subscription_sharing_user_unavailable",
            "server_error",
            "subscription_sharing_unsupported_capability",
            "subscription_sharing_route_not_supported",
            "invalid_grant",
            "subscription_sharing_invalid_user",
            "authentication_required",
            "http_401",
            "subscription_sharing_user_not_eligible",
            "chatpass_v2_scope_not_authorized",
            "chatpass_v2_invalid_authorization_context",
            "permission_required",
            "http_403",
        ))

    /**
     * Code is always present; the other keys appear only when non-null.
     */
    fun diagnostic(): JSONObject = JSONObject().put("code", code).also {
        if (status != null) it.put("status", status)
        if (requestId != null) it.put("requestId", requestId)
        if (param != null) it.put("param", param)
    }
}
