/*
 * Sends JSON POST requests for notification registration, scopes, activity and revocation through
 * CaramelApi. register reuses or creates a device id and random secret and returns them with the
 * server's account id and expiry. Every request carries a fresh random request id that the reply
 * must echo back. require throws IllegalArgumentException whenever a reply fails the schema, echo
 * or range checks.
 */
package jp.pelveno.caramel

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class NotificationApi(private val api: CaramelApi = CaramelApi()) {
    fun register(
        googleToken: String,
        previous: NotificationCredential?,
    ): NotificationCredential {
        // Reusing the previous device id and secret keeps the same identity on re-registration;
        // only a first registration generates an id, a 32-character hex UUID without dashes.
        val deviceId =
            previous?.deviceId ?: UUID.randomUUID().toString().replace("-", "")
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding.
        val secret =
            previous?.secret
                ?: Base64.getUrlEncoder().withoutPadding().encodeToString(
                    ByteArray(32).also { SecureRandom().nextBytes(it) },
                )
        val requestId = UUID.randomUUID().toString()
        val body =
            JSONObject()
                .put("request_id", requestId)
                .put("device_id", deviceId)
                .put("secret", secret)
                .toString()
        val response = JSONObject(api.post("/v1/notifications/register", body, googleToken))
        // Rejects replies of another schema version or with a different request id.
        require(response.getInt("schema_version") == 1 && response.getString("request_id") == requestId)

        return NotificationCredential(
            deviceId = deviceId,
            secret = secret,
            accountId = response.getString("account_id"),
            expiresAt = response.getLong("expires_at"),
        )
    }

    fun scopes(token: String): List<NotificationScope> {
        val requestId = UUID.randomUUID().toString()
        val body = JSONObject().put("request_id", requestId).toString()
        val scopes = wireJson.decodeFromString<NotificationScopes>(
            api.post("/v1/notifications/scopes", body, token),
        )
        // Allows at most 1000 scopes and no repeated context; two scopes with an equal context
        // give a distinct count of 1 against a size of 2 and fail.
        require(
            scopes.schema == 1 &&
                scopes.requestId == requestId &&
                scopes.scopes.size <= 1_000 &&
                scopes.scopes.map(NotificationScope::context).distinct().size ==
                scopes.scopes.size,
        )

        return scopes.scopes
    }

    fun activity(
        token: String,
        context: AccessContext,
        since: Long?,
    ): NotificationActivity {
        val requestId = UUID.randomUUID().toString()
        val body =
            JSONObject()
                .put("request_id", requestId)
                .put("context", context.json())
                .put("since", since ?: JSONObject.NULL)
                .toString()
        val activity = wireJson.decodeFromString<NotificationActivity>(
            api.post("/v1/notifications/activity", body, token),
        )
        require(
            activity.schema == 1 &&
                activity.requestId == requestId &&
                activity.context == context &&
                activity.cursor >= 0 &&
                activity.events.size <= 100 &&
                activity.events.all {
                    // Each kind must be a key of notificationKinds, and each id must lie in
                    // (since, cursor], with a null since counted as 0.
                    it.kind in notificationKinds &&
                        it.id > (since ?: 0) &&
                        it.id <= activity.cursor &&
                        it.name.length <= 500
                },
        )

        // With no since, no events may come back; unless reset, the cursor cannot fall behind
        // since; more needs the cursor past since, so since 40, cursor 40 and more true fails.
        require(
            (since != null || activity.events.isEmpty()) &&
                (activity.reset || since == null || activity.cursor >= since) &&
                (!activity.more || (since != null && activity.cursor > since)),
        )
        return activity
    }

    fun revoke(token: String) {
        // The reply is discarded; only api.post itself can raise an error.
        api.post(
            "/v1/notifications/revoke",
            JSONObject().put("request_id", UUID.randomUUID().toString()).toString(),
            token,
        )
    }
}
