/*
 * Part of the stand-in for Google sign-in (see GoogleSignInStub): issues and checks the ID tokens
 * that the stand-in hands to the app and the stub server accepts. A token is three base64url parts
 * like a JWT, signed with HMAC-SHA256 under a key that only the stand-ins share.
 */
package jp.pelveno.caramel.stubs

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleAccounts {
    const val DEFAULT_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"
    private val key = SecretKeySpec(randomToken().toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    private fun sign(text: String) = encoder.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(text.toByteArray()))

    fun issue(email: String, nonce: String?, audience: String): String {
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("email", email)
            .put("email_verified", true).put("nonce", nonce ?: JSONObject.NULL).put("exp", System.currentTimeMillis() / 1000 + 3600)
        val body = encoder.encodeToString(claims.toString().toByteArray())
        return "$header.$body.${sign("$header.$body")}"
    }

    /** The token's claims when it is signed here, unexpired and issued for [audience]; null otherwise. */
    fun verify(token: String, audience: String): JSONObject? {
        val parts = token.split('.')
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        return claims.takeIf { it.getString("aud") == audience && it.getLong("exp") > System.currentTimeMillis() / 1000 }
    }
}
