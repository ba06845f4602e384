/*
 * Carries a saved token, account id and expiry; json writes them, while toString hides them.
 */
package jp.pelveno.caramel

import org.json.JSONException
import org.json.JSONObject

/** Saved login material. toString suppresses every value. */
data class SavedLogin(val token: String, val accountId: String, val expiresAt: Long) {
    override fun toString() = "SavedLogin(redacted)"
    /**
     * The JSON keys are token, account_id and expires_at.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("token", token).put("account_id", accountId).put("expires_at", expiresAt)
}
