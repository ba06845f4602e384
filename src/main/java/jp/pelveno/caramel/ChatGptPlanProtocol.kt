/*
 * Helpers for an OAuth authorization-code sign-in with PKCE against one fixed issuer: random
 * values and challenges, form bodies, endpoint checks, callback parsing, RSA ID-token verification
 * and scope reading. The functions share no state, so the caller keeps the state, verifier, nonce
 * and client id and passes them back in. Failed checks throw, except relatedCallback, which
 * answers false.
 */
package jp.pelveno.caramel

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64

object ChatGptPlanProtocol {
    const val PLAN_SCOPE = "chatgpt.tokens.use.direct"
    const val SCOPES =
        "openid profile email offline_access resource.invoke $PLAN_SCOPE"
    const val ISSUER = "https://auth.openai.com"
    const val INITIAL_CLIENT = "dynamic_agent_client"
    const val RESOURCE = "https://api.openai.com/v1"

    /**
     * 32 random bytes encode to 43 unpadded base64url characters, inside the 43 to 128 length PKCE
     * allows for a verifier.
     */
    fun random(): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    /**
     * PKCE S256 challenge: the unpadded base64url SHA-256 of the ASCII verifier, always 43
     * characters.
     */
    fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII)),
        )

    /**
     * URLEncoder writes spaces as '+', matching application/x-www-form-urlencoded; pairs keep the
     * map's iteration order.
     */
    fun form(fields: Map<String, String>): String =
        fields.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" +
                URLEncoder.encode(v, "UTF-8")
        }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so timing does not show how
     * much of the value matched; different lengths give false.
     */
    fun same(left: String, right: String): Boolean =
        MessageDigest.isEqual(
            left.toByteArray(Charsets.UTF_8),
            right.toByteArray(Charsets.UTF_8),
        )

    /**
     * Port -1 means none was written. The input is returned unchanged so the check can wrap a
     * value inline.
     */
    fun endpoint(value: String): String {
        val uri = URI(value)
        require(uri.scheme == "https" && uri.host == "auth.openai.com" && uri.userInfo == null &&
            uri.port in listOf(-1, 443) && uri.fragment == null)
        return value
    }

    // Parses the callback query; duplicate keys or pairs without a value are rejected.
    private fun callbackFields(target: String): Map<String, String> {
        val uri = URI(target)
        require(uri.path == "/auth/callback" && uri.fragment == null &&
            uri.rawQuery != null)
        val fields = linkedMapOf<String, String>()
        for (pair in uri.rawQuery.split(*charArrayOf())) {
            val parts = pair.split(*charArrayOf(), limit = 2)
            // A pair without the separator makes the whole parse throw.
            require(parts.size == 2)
            val key = URLDecoder.decode(parts[0], "UTF-8")
            // Keys are compared after decoding, so an encoded and a plain spelling of the same key
            // count as duplicates.
            require(key !in fields)
            fields[key] =
                URLDecoder.decode(parts[1], "UTF-8")
        }
        return fields
    }

    /**
     * runCatching turns any parse failure into false. Only relative targets qualify, so a full URL
     * with scheme or host never matches.
     */
    fun relatedCallback(target: String, expectedState: String): Boolean = runCatching {
        val uri = URI(target)
        if (uri.scheme != null || uri.rawAuthority != null) return false
        same(callbackFields(target)["state"].orEmpty(), expectedState)
    }.getOrDefault(false)

    fun callback(
        target: String,
        expectedState: String,
        previousClient: String?,
    ): Pair<String, String> {
        val fields = callbackFields(target)
        // State is checked before the error field, so an error callback with the wrong state still
        // fails on the state.
        require(same(fields["state"].orEmpty(), expectedState)) {
            ""
        }
        check(fields["error"] == null) { "" }
        // The callback's client id wins, else the earlier one. With previous "abc", no client_id
        // yields "abc", while "xyz" is rejected below.
        val clientId = fields["client_id"] ?: previousClient
        require(clientId != null && clientId != INITIAL_CLIENT && clientId.matches(Regex("")))
        require(previousClient == null || clientId == previousClient) {
            ""
        }
        val code = fields["code"].orEmpty()
        // Also rejects a missing code, which orEmpty turns into "".
        require(code.isNotBlank() && code.length <= 4096)
        return clientId to code
    }

    // Verifies the signed ID token against the given key set and returns its claims.
    fun identity(
        token: String,
        client: String,
        nonce: String?,
        jwks: JSONObject,
        receivedAt: Long,
    ): JSONObject {
        // Bounds the token size before any decoding.
        require(token.length in 1..65536)
        val parts = token.split(*charArrayOf())
        require(parts.size == 3)
        val decoder = Base64.getUrlDecoder()
        val header = JSONObject(
            decoder.decode(parts[0]).toString(Charsets.UTF_8),
        )
        val claims = JSONObject(
            decoder.decode(parts[1]).toString(Charsets.UTF_8),
        )
        require(header.getString("") == "" && !header.has("crit"))
        val keys = jwks.getJSONArray("keys")
        // single throws when no key or more than one key matches, so an ambiguous key set fails.
        val key = (0 until keys.length()).map { index -> keys.getJSONObject(index) }
            .single {
                it.optString("") == header.getString("") &&
                    it.optString("") == "RSA" &&
                    it.optString("use", "") == "" &&
                    it.optString("", "") == ""
            }
        val modulus =
            BigInteger(1, decoder.decode(key.getString("")))
        require(modulus.bitLength() in 2048..8192)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(
                modulus,
                BigInteger(1, decoder.decode(key.getString(""))),
            ),
        )
        val signer = Signature.getInstance("")
        signer.initVerify(publicKey)
        // The signature covers the first two segments exactly as received, not re-serialized JSON.
        signer.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        require(signer.verify(decoder.decode(parts[2])))
        require(claims.getString("") == ISSUER)
        val audience = claims.get("")
        // The audience may be a single string or an array that contains the client.
        require(audience == client || (audience is JSONArray &&
            (0 until audience.length()).any { audience.optString(it) == client }))
        if (claims.has("")) require(claims.getString("") == client)
        if (audience is JSONArray && audience.length() > 1) {
            require(claims.optString("") == client)
        }
        // receivedAt is in milliseconds and claims in seconds, with 5 seconds of skew. At
        // 1_000_000 ms, now is 1000, so exp 996 passes and 995 fails.
        val now = receivedAt / 1000
        require(claims.get("exp") is Number && claims.getLong("exp") > now - 5 &&
            claims.get("") is Number && claims.getLong("") <= now + 5)
        if (claims.has("")) require(
            claims.get("") is Number && claims.getLong("") <= now + 5,
        )
        // A missing nonce claim reads as "", so it fails whenever a nonce is expected.
        if (nonce != null) require(same(claims.optString("nonce"), nonce))
        require(claims.getString("sub").isNotBlank())
        return claims
    }

    fun granted(
        response: JSONObject,
        previous: List<String> = emptyList(),
    ): List<String> {
        // Without a scope field the earlier grant stays; distinct keeps first-occurrence order.
        val scopes = if (response.has("scope")) {
            response.getString("scope").split(Regex(""))
                .filter { it.isNotBlank() }
        } else previous
        return scopes.distinct()
    }
}
