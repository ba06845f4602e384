/*
 * Part of the stand-in for the Caramel API server (see CaramelStubServer): the audit log, user
 * administration and invitations. The audit log holds what the other routes report through
 * server.audit as they work (sign-ins, file changes, shares, settings, admin changes). Users have
 * roles and a lifecycle (registered, disabled, deleted) guarded by version checks and by the rule
 * that one registered admin must remain. An invitation is "mailed" into the outbox; a Google
 * sign-in by the invited address then makes the user, with the drives of the assigned connection.
 * Feedback is delivered to the admins' inbox; its delivery status is read back by request id.
 */
package jp.pelveno.caramel.stubs

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wires itself into the server at construction: it joins the reset hooks, supplies the audit sink
 * that appends timestamped records and the invited hook that consumes a pending invitation to
 * build the user, then registers its routes. Admin routes pass admin(), which fails with 403
 * unless the signed-in user's role is admin. Audit list and export share one filter pass, newest
 * first; the list pages by an offset cursor of auditPageSize rows, while export writes at most
 * 10,000 CSV rows. Each lifecycle change replaces the user's version with a hash of the old
 * version and the action, so a stale expected_version gets 409.
 */
class StubAdmin(private val server: CaramelStubServer) {
    class Record(val at: Long, val action: String, val result: String, val actor: StubUser, val title: String, val id: String) {
        val severity get() = if (listOf("delete", "role", "lifecycle", "purge").any { it in action }) "warn" else "info"
    }

    class StubInvitation(val id: String, val email: String, val role: String, val assignment: JSONObject?) {
        var deliveryKey = randomToken(12)
        val expiresAt = Instant.now().epochSecond + 7 * 24 * 3600
    }

    val records = mutableListOf<Record>()
    val invitations = linkedMapOf<String, StubInvitation>()
    /** The invitation mails sent: address → delivery key. */
    val outbox = mutableListOf<Pair<String, String>>()
    var auditPageSize = 10
    /** Feedback delivered to the system admins: request id → the message as sent. */
    val feedback = linkedMapOf<String, JSONObject>()

    private fun reset() { records.clear(); invitations.clear(); outbox.clear(); feedback.clear() }

    private fun admin(request: StubRequest) =
        server.signedIn(request).takeIf { it.role == "admin" } ?: throw StubFailure(403, "access_denied")

    private fun version(user: StubUser) = user.lifecycleVersion

    private fun lastAdmin(user: StubUser) = user.role == "admin" && user.status == "registered" &&
        server.users.values.none { it !== user && it.role == "admin" && it.status == "registered" }

    private fun matches(record: Record, filters: JSONObject): Boolean {
        fun given(key: String) = filters.optString(key, "").trim()
        fun instant(key: String) = given(key).takeIf(String::isNotEmpty)?.let {
            runCatching { Instant.parse(it).toEpochMilli() }.getOrElse { throw StubFailure(400, "invalid_input") }
        }
        val query = given("query")
        return (given("action").isEmpty() || record.action == given("action")) &&
            (given("severity").isEmpty() || record.severity == given("severity")) &&
            (given("source").isEmpty() || given("source") == "android") &&
            (given("actor_uid").isEmpty() || given("actor_uid").let { it.equals(record.actor.accountId, true) || it.equals(record.actor.email, true) }) &&
            (given("target_id").isEmpty() || record.id == given("target_id")) &&
            given("scope_id").isEmpty() &&
            (instant("start_date")?.let { record.at >= it } ?: true) &&
            (instant("end_date")?.let { record.at <= it } ?: true) &&
            (query.isEmpty() || listOf(record.action, record.title, record.actor.email, record.actor.displayName).any { it.contains(query, true) })
    }

    /** The records the filters select, newest first. */
    private fun matching(filters: JSONObject) = records.filter { matches(it, filters) }.sortedByDescending { it.at }

    private fun row(record: Record) = JSONObject()
        .put("timestamp", record.at).put("severity", record.severity).put("action", record.action).put("result", record.result)
        .put("actor", JSONObject().put("email", record.actor.email).put("display_name", record.actor.displayName).put("uid", record.actor.accountId))
        .put("target", JSONObject().put("title", record.title).put("id", record.id))
        .put("context", JSONObject().put("source", "android").put("ip", "127.0.0.1"))

    private fun csv(value: String) = if (value.any { it in ",\"\n" }) "\"" + value.replace("\"", "\"\"") + "\"" else value

    private fun invitation(invitation: StubInvitation) = JSONObject()
        .put("invitation_id", invitation.id).put("expires_at", invitation.expiresAt)
        .put("delivery_key", invitation.deliveryKey).put("delivery_status", "sent")

    private fun mail(invitation: StubInvitation) {
        invitation.deliveryKey = randomToken(12)
        outbox += invitation.email to invitation.deliveryKey
    }

    init {
        server.resetHooks += ::reset
        server.audit = { user, action, result, title, id ->
            records += Record(System.currentTimeMillis(), action, result, user, title, id)
        }
        server.invited = { email ->
            val invitation = invitations.remove(email) ?: throw StubFailure(403, "invitation_required")
            val assignment = invitation.assignment
            val user = StubUser(email, assignment?.getString("display_name") ?: email.substringBefore('@'), invitation.role, "acct-" + randomToken(9).replace(Regex("[^A-Za-z0-9]"), "x"))
            if (assignment != null) server.drives.values.filter { it.connectionId == assignment.getString("connection_id") }
                .forEach { user.drives[it.scopeId] = assignment.getString("access_mode") }
            server.users[email] = user
            user
        }
        server.route("/v1/system/audit/access") { request ->
            val user = server.signedIn(request)
            JSONObject().put("enabled", user.role == "admin").put("actions", JSONArray(records.map { it.action }.distinct().sorted()))
        }
        server.route("/v1/system/audit/list") { request ->
            admin(request)
            val found = matching(request.json)
            val offset = request.json.optString("cursor", "").toIntOrNull() ?: 0
            val page = found.drop(offset).take(auditPageSize)
            JSONObject().put("items", JSONArray(page.map(::row)))
                .put("next_cursor", if (offset + page.size < found.size) (offset + page.size).toString() else JSONObject.NULL)
        }
        server.route("/v1/system/audit/export") { request ->
            admin(request)
            val found = matching(request.json)
            val lines = listOf("timestamp,severity,action,result,actor,target,target_id") + found.take(10_000).map {
                listOf(Instant.ofEpochMilli(it.at).toString(), it.severity, it.action, it.result, it.actor.email, it.title, it.id).joinToString(",", transform = ::csv)
            }
            JSONObject().put("truncated", found.size > 10_000).put("filename", "audit-log.csv").put("csv", lines.joinToString("\n") + "\n")
        }
        server.route("/v1/admin/users") { request ->
            admin(request)
            val registered = server.users.values.map { user ->
                JSONObject().put("email", user.email).put("display_name", user.displayName).put("account_id", user.accountId)
                    .put("status", user.status).put("role", user.role).put("role_target_id", user.accountId).put("lifecycle_version", version(user))
            }
            val pending = invitations.values.map {
                JSONObject().put("email", it.email).put("display_name", "").put("account_id", JSONObject.NULL).put("status", "pending")
                    .put("role", it.role).put("role_target_id", it.id).put("lifecycle_version", JSONObject.NULL)
            }
            JSONObject().put("items", JSONArray(registered + pending)).put("truncated", false)
        }
        server.route("/v1/admin/users/role") { request ->
            val actor = admin(request)
            val json = request.json
            val user = server.users[json.getString("email")]?.takeIf { it.accountId == json.getString("target_id") } ?: throw StubFailure(409, "role_changed")
            if (user.role != json.getString("expected_role")) throw StubFailure(409, "role_changed")
            val role = json.getString("role")
            if (role !in setOf("user", "admin")) throw StubFailure(400, "invalid_input")
            if (role == "user" && lastAdmin(user)) throw StubFailure(409, "last_admin")
            user.role = role
            server.audit(actor, "admin.role", "succeeded", user.email, user.accountId)
            JSONObject().put("updated", true)
        }
        server.route("/v1/admin/users/lifecycle") { request ->
            val actor = admin(request)
            val json = request.json
            val user = server.users[json.getString("email")]?.takeIf { it.accountId == json.getString("target_id") } ?: throw StubFailure(409, "user_changed")
            if (user.role != json.getString("expected_role") || user.status != json.getString("expected_status") ||
                version(user) != json.getString("expected_version")
            ) throw StubFailure(409, "user_changed")
            val action = json.getString("action")
            if (action != "enable" && lastAdmin(user)) throw StubFailure(409, "last_admin")
            when (action) {
                "disable" -> if (user.status == "registered") user.status = "disabled" else throw StubFailure(409, "user_changed")
                "enable" -> if (user.status == "disabled") user.status = "registered" else throw StubFailure(409, "user_changed")
                "delete" -> server.users.remove(user.email)
                else -> throw StubFailure(400, "invalid_input")
            }
            user.lifecycleVersion = sha256(user.lifecycleVersion + action)
            server.audit(actor, "admin.lifecycle.$action", "succeeded", user.email, user.accountId)
            JSONObject().put("updated", true)
        }
        server.route("/v1/admin/connections") { request ->
            admin(request)
            JSONObject().put("items", JSONArray(server.drives.values.distinctBy { it.connectionId }.map {
                JSONObject().put("connection_id", it.connectionId).put("connection_generation", it.connectionGeneration)
            }))
        }
        server.route("/v1/invitations") { request ->
            val actor = admin(request)
            val json = request.json
            val email = json.getString("email").trim().lowercase()
            val role = json.optString("role", "user")
            if ('@' !in email || role !in setOf("user", "admin")) throw StubFailure(400, "invalid_input")
            if (email in server.users) throw StubFailure(409, "already_registered")
            invitations[email]?.let { throw StubFailure(409, if (it.role != role) "invitation_role_mismatch" else "invitation_exists") }
            val assignment = json.optJSONObject("assignment")
            if (assignment != null && (server.drives.values.none { it.connectionId == assignment.getString("connection_id") } ||
                    assignment.getString("access_mode") !in setOf("read", "write"))
            ) throw StubFailure(400, "invalid_input")
            val invitation = StubInvitation("inv-" + randomToken(9).replace(Regex("[^A-Za-z0-9]"), "x"), email, role, assignment)
            invitations[email] = invitation
            mail(invitation)
            server.audit(actor, "invitations.create", "succeeded", email, invitation.id)
            invitation(invitation)
        }
        server.route("/v1/feedback") { request ->
            val user = server.signedIn(request)
            val json = request.json
            val id = json.getString("request_id")
            val content = json.getString("content")
            if (json.getString("category") !in setOf("inquiry", "bug", "feature") || content.isBlank() || content.length > 5000) {
                throw StubFailure(400, "invalid_input")
            }
            json.optJSONObject("image")?.let { image ->
                val bytes = runCatching { java.util.Base64.getDecoder().decode(image.getString("base64")) }.getOrNull()
                if (image.getString("mime") !in setOf("image/png", "image/jpeg", "image/gif", "image/webp") || bytes == null || bytes.size > 500 * 1024) {
                    throw StubFailure(400, "invalid_input")
                }
            }
            // The same request id sent again is the same message, delivered once.
            feedback.getOrPut(id) { JSONObject(json.toString()).put("from", user.email) }
            JSONObject().put("request_id", id).put("delivery_status", "sent")
        }
        server.route("/v1/feedback/*") { request ->
            server.signedIn(request)
            val id = request.exchange.requestURI.path.removePrefix("/v1/feedback/")
            JSONObject().put("request_id", id).put("delivery_status", if (id in feedback) "sent" else "not_found")
        }
        server.route("/v1/invitations/*") { request ->
            admin(request)
            val id = request.exchange.requestURI.path.removePrefix("/v1/invitations/").removeSuffix("/resend")
            val invitation = invitations.values.firstOrNull { it.id == id } ?: throw StubFailure(409, "already_registered")
            mail(invitation)
            invitation(invitation)
        }
    }
}
