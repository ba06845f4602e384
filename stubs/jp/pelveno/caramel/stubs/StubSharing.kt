/*
 * Part of the stand-in for the Caramel API server (see CaramelStubServer): the sharing and
 * folder-permission routes. Shares and rules live on the drive's nodes; each read carries a
 * snapshot of them, and a change sent with an older snapshot is refused as sharing_changed.
 * Top-level folders are group folders, whose advanced permissions an admin can turn on.
 */
package jp.pelveno.caramel.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class StubSharing(private val server: CaramelStubServer) {
    private fun target(request: StubRequest): Triple<StubDrive, Boolean, StubNode> {
        val (drive, writable) = server.drive(request)
        return Triple(drive, writable, server.node(drive, request.json.getString("file_id"), request.json.getJSONArray("path")))
    }

    private fun reply(request: StubRequest) = server.reply(request)
        .put("file_id", request.json.getString("file_id")).put("path", request.json.getJSONArray("path"))

    private fun snapshot(node: StubNode) =
        sha256(node.shares.joinToString { "${it.id}:${it.recipient}:${it.permissions}:${it.label}:${it.expiration}" })

    private fun groupFolder(drive: StubDrive, node: StubNode) = drive.path(node).firstOrNull()?.let { drive.folder(listOf(it)) }

    private fun aclSnapshot(drive: StubDrive, node: StubNode) = sha256(
        "${groupFolder(drive, node)?.id in drive.aclEnabled}:" + node.rules.joinToString { "${it.type}:${it.id}:${it.mask}:${it.permissions}" },
    )

    private fun rules(list: List<StubRule>) = JSONArray(list.map {
        JSONObject().put("type", it.type).put("id", it.id).put("mask", it.mask).put("permissions", it.permissions)
            .put("display_name", server.principal(it.type, it.id) ?: it.id)
    })

    private fun candidates(request: StubRequest): JSONObject {
        target(request)
        return reply(request).put("candidates", server.candidates(request.json.getString("search").trim()))
    }

    private fun checkSnapshot(request: StubRequest, current: String) {
        if (request.json.getString("snapshot") != current) throw StubFailure(409, "sharing_changed")
    }

    init {
        server.route("/v1/files/sharing") { request ->
            val (_, writable, node) = target(request)
            reply(request).put("snapshot", snapshot(node)).put("can_share", writable).put("shares", JSONArray(node.shares.map {
                JSONObject().put("id", it.id.toString()).put("share_type", it.type).put("recipient", it.recipient)
                    .put("display_name", if (it.type == StubShare.LINK) "" else server.principal(if (it.type == StubShare.GROUP) "group" else "user", it.recipient) ?: it.recipient)
                    .put("permissions", it.permissions).put("label", it.label).put("url", it.url)
                    .put("password_protected", false).put("expiration", it.expiration).put("can_edit", writable)
            }))
        }
        server.route("/v1/files/sharing/search") { request -> candidates(request) }
        server.route("/v1/files/acl/search") { request -> candidates(request) }
        server.route("/v1/files/sharing/change") { request ->
            val (drive, writable, node) = target(request)
            if (!writable) throw StubFailure(403, "access_denied")
            checkSnapshot(request, snapshot(node))
            val json = request.json
            fun fields(share: StubShare) {
                val permissions = json.getInt("permissions")
                val expiration = json.getString("expiration")
                if (permissions !in 1..31 || permissions and 1 == 0) throw StubFailure(400, "invalid_input")
                if (expiration.isNotEmpty() && runCatching { LocalDate.parse(expiration).isBefore(LocalDate.now()) }.getOrDefault(true)) {
                    throw StubFailure(400, "share_rejected")
                }
                share.permissions = permissions
                share.label = json.getString("label")
                share.expiration = expiration
            }
            fun existing() = node.shares.firstOrNull { it.id.toString() == json.getString("share_id") } ?: throw StubFailure(409, "sharing_changed")
            when (json.getString("action")) {
                "create" -> {
                    val type = json.getInt("share_type")
                    val recipient = json.getString("recipient")
                    if (type !in setOf(StubShare.USER, StubShare.GROUP, StubShare.LINK)) throw StubFailure(400, "invalid_input")
                    if ((type == StubShare.LINK) != (recipient.isEmpty()) ||
                        (type != StubShare.LINK && server.principal(if (type == StubShare.GROUP) "group" else "user", recipient) == null) ||
                        node.shares.any { type != StubShare.LINK && it.type == type && it.recipient == recipient }
                    ) throw StubFailure(400, "share_rejected")
                    val share = drive.share(node, type, recipient, 1, "")
                    try { fields(share) } catch (failure: StubFailure) { node.shares.remove(share); throw failure }
                }
                "update" -> fields(existing())
                "delete" -> node.shares.remove(existing())
                else -> throw StubFailure(400, "invalid_input")
            }
            server.audit(request.user!!, "sharing.${json.getString("action")}", "succeeded", node.name, node.id)
            server.reply(request).put("changed", true)
        }
        server.route("/v1/files/acl") { request ->
            val (drive, writable, node) = target(request)
            val group = groupFolder(drive, node)
            if (node.kind != "folder" || group == null) throw StubFailure(400, "invalid_input")
            val enabled = group.id in drive.aclEnabled
            val ancestors = generateSequence(drive.nodes[node.parentId]) { drive.nodes[it.parentId] }.toList()
            reply(request).put("snapshot", aclSnapshot(drive, node)).put("group_folder_id", group.id).put("enabled", enabled)
                .put("can_manage", writable && enabled).put("can_configure", writable && request.user!!.role == "admin")
                .put("rules", rules(node.rules))
                .put("inherited", rules(ancestors.flatMap { it.rules }.distinctBy { it.type to it.id }))
        }
        server.route("/v1/files/acl/enable") { request ->
            val (drive, writable, node) = target(request)
            if (!writable || request.user!!.role != "admin") throw StubFailure(403, "access_denied")
            checkSnapshot(request, aclSnapshot(drive, node))
            drive.aclEnabled += groupFolder(drive, node)?.id ?: throw StubFailure(400, "invalid_input")
            server.reply(request).put("changed", true)
        }
        server.route("/v1/files/acl/set") { request ->
            val (drive, writable, node) = target(request)
            if (!writable || groupFolder(drive, node)?.id !in drive.aclEnabled) throw StubFailure(403, "access_denied")
            checkSnapshot(request, aclSnapshot(drive, node))
            val given = request.json.getJSONArray("rules")
            val rules = (0 until given.length()).map(given::getJSONObject).map {
                StubRule(it.getString("type"), it.getString("id"), it.getInt("mask"), it.getInt("permissions"))
            }
            if (rules.any { server.principal(it.type, it.id) == null || it.mask !in 0..31 || it.permissions !in 0..31 || it.permissions and it.mask.inv() != 0 } ||
                rules.distinctBy { it.type to it.id }.size != rules.size
            ) throw StubFailure(400, "invalid_input")
            node.rules.clear()
            node.rules += rules
            server.audit(request.user!!, "acl.set", "succeeded", node.name, node.id)
            server.reply(request).put("changed", true)
        }
    }
}
