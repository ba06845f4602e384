/*
 * Part of the stand-in for the Caramel API server (see CaramelStubServer): drive notifications.
 * A signed-in app registers its device (device id and secret); the device credential
 * "<device id>.<secret>" then lists the user's drives and reads each drive's change events after a
 * cursor, until it is revoked.
 */
package jp.pelveno.caramel.stubs

import org.json.JSONArray
import org.json.JSONObject

class StubNotifications(private val server: CaramelStubServer) {
    class Device(val accountId: String, val secret: String, val expiresAt: Long)

    /** Registered devices: device id → its account and secret. */
    val devices = linkedMapOf<String, Device>()

    private fun device(request: StubRequest): StubUser {
        val (id, secret) = request.token.orEmpty().split('.', limit = 2).let { it.first() to it.getOrElse(1) { "" } }
        val device = devices[id]?.takeIf { it.secret == secret && it.expiresAt > server.now() } ?: throw StubFailure(401, "notification_auth_required")
        return server.users.values.firstOrNull { it.accountId == device.accountId && it.status == "registered" }
            ?: throw StubFailure(403, "access_denied")
    }

    private fun reply(request: StubRequest) = JSONObject().put("schema_version", 1).put("request_id", request.json.getString("request_id"))

    init {
        server.resetHooks += { devices.clear() }
        server.route("/v1/notifications/register") { request ->
            val user = server.signedIn(request)
            val id = request.json.getString("device_id")
            val secret = request.json.getString("secret")
            if (!id.matches(Regex("[0-9a-f]{32}")) || !secret.matches(Regex("[A-Za-z0-9_-]{43}"))) throw StubFailure(400, "invalid_input")
            val device = Device(user.accountId, secret, server.now() + 30 * 24 * 3600)
            devices[id] = device
            reply(request).put("account_id", user.accountId).put("expires_at", device.expiresAt)
        }
        server.route("/v1/notifications/scopes") { request ->
            val user = device(request)
            reply(request).put("scopes", JSONArray(user.drives.keys.map { JSONObject().put("context", server.context(user, server.drives.getValue(it))) }))
        }
        server.route("/v1/notifications/activity") { request ->
            val user = device(request)
            val (drive, _) = server.drive(StubRequest(request.exchange, request.body, user, request.token))
            val latest = drive.events.lastOrNull()?.id ?: 0
            val since = if (request.json.isNull("since")) null else request.json.getLong("since")
            val reset = since != null && since > latest
            val after = drive.events.filter { since != null && !reset && it.id > since }
            val page = after.take(100)
            reply(request).put("context", request.json.getJSONObject("context"))
                .put("events", JSONArray(page.map {
                    JSONObject().put("id", it.id).put("kind", it.kind).put("name", it.name).put("occurred_at", java.time.Instant.ofEpochMilli(it.at).toString())
                }))
                .put("cursor", page.lastOrNull()?.id ?: if (since == null || reset) latest else since)
                .put("more", after.size > page.size).put("enabled", true).put("reset", reset)
        }
        server.route("/v1/notifications/revoke") { request ->
            devices.remove(request.token.orEmpty().substringBefore('.'))
            reply(request)
        }
    }
}
