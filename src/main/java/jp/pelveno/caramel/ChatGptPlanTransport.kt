/*
 * Network calls the sign-in flow needs: form posts, JSON fetches with optional token, and
 * cancellation.
 */
package jp.pelveno.caramel

import org.json.JSONObject

interface ChatGptPlanTransport {
    suspend fun form(
        url: String,
        fields: Map<String, String>,
    ): JSONObject

    suspend fun json(
        url: String,
        token: String? = null,
    ): JSONObject

    fun cancel()
}
