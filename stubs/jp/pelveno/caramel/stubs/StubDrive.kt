/*
 * Part of the stand-in for the Caramel API server (see CaramelStubServer): one drive's file tree in
 * memory, with its trash, share links and change events. Real work on real bytes, nothing canned.
 */
package jp.pelveno.caramel.stubs

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StubNode(
    val id: String,
    var parentId: String?,
    var name: String,
    val kind: String,
    var bytes: ByteArray = ByteArray(0),
    var mime: String = if (kind == "folder") "inode/directory" else "application/octet-stream",
) {
    var version = 1
    val etag get() = "\"$id-$version\""
    val shares = mutableListOf<StubShare>()
    /** The folder's own advanced-permission rules (the ones its ancestors give are inherited). */
    val rules = mutableListOf<StubRule>()
}

class StubRule(val type: String, val id: String, val mask: Int, val permissions: Int)

/** A share of a node: with a user (0), a group (1) or by public link (3). */
class StubShare(val id: Long, val type: Int, var recipient: String, var permissions: Int, var label: String, var expiration: String = "") {
    companion object { const val USER = 0; const val GROUP = 1; const val LINK = 3 }
    val token = randomToken(12)
    val url get() = if (type == LINK) "https://team.xdrive.jp/s/$token" else ""
}

class StubTrashItem(val id: String, val node: StubNode, val location: String, val deletedAt: Long, val token: String)

class StubEvent(val id: Long, val kind: String, val name: String, val at: Long)

class StubDrive(val scopeId: String, val name: String, val connectionId: String, var quota: Long? = 1L shl 30) {
    val connectionGeneration = "1"
    val nodes = linkedMapOf<String, StubNode>()
    val trash = mutableListOf<StubTrashItem>()
    val events = mutableListOf<StubEvent>()
    /** Group folders (top-level folders) whose advanced permissions are on. */
    val aclEnabled = mutableSetOf<String>()
    private var counter = 0
    private var trashVersion = 0
    val root = StubNode("root-$scopeId", null, "", "folder").also { nodes[it.id] = it }

    fun newId(prefix: String = "f") = "$prefix-$scopeId-${++counter}"

    fun path(node: StubNode): List<String> =
        generateSequence(node) { current -> current.parentId?.let { nodes[it] } }.toList().reversed().drop(1).map { it.name }

    fun children(folder: StubNode) = nodes.values.filter { it.parentId == folder.id }
        .sortedWith(compareBy({ it.kind != "folder" }, { it.name }))

    fun add(parent: StubNode, name: String, kind: String, bytes: ByteArray = ByteArray(0), mime: String? = null): StubNode {
        val node = StubNode(newId(), parent.id, name, kind, bytes)
        if (mime != null) node.mime = mime
        nodes[node.id] = node
        parent.version++
        return node
    }

    fun folder(path: List<String>): StubNode = path.fold(root) { folder, name ->
        children(folder).firstOrNull { it.name == name } ?: add(folder, name, "folder")
    }

    fun share(node: StubNode, type: Int, recipient: String, permissions: Int, label: String, expiration: String = "") =
        StubShare(++shareCounter, type, recipient, permissions, label, expiration).also { node.shares += it }

    private var shareCounter = 0L

    fun clash(parent: StubNode, name: String) = children(parent).any { it.name.equals(name, ignoreCase = true) }

    fun descendants(node: StubNode): List<StubNode> =
        listOf(node) + nodes.values.filter { it.parentId == node.id }.flatMap(::descendants)

    fun inside(node: StubNode, folder: StubNode) = descendants(node).any { it.id == folder.id }

    fun used() = nodes.values.sumOf { it.bytes.size.toLong() } + trash.sumOf { item -> trashed(item).sumOf { it.bytes.size.toLong() } }

    fun event(kind: String, name: String) {
        events += StubEvent((events.lastOrNull()?.id ?: 0) + 1, kind, name, System.currentTimeMillis())
    }

    /** Moves a node and everything under it to the trash. */
    fun delete(node: StubNode) {
        val location = "/" + path(node).dropLast(1).joinToString("/")
        descendants(node).forEach { removed[it.id] = it; nodes.remove(it.id) }
        nodes[node.parentId]?.let { it.version++ }
        trash += StubTrashItem(newId("t"), node, location, System.currentTimeMillis() / 1000, randomToken())
        trashVersion++
        event("deleted", node.name)
    }

    // Nodes of trashed subtrees, so that a restore brings the whole subtree back.
    private val removed = linkedMapOf<String, StubNode>()

    private fun trashed(item: StubTrashItem): List<StubNode> {
        fun under(node: StubNode): List<StubNode> = listOf(node) + removed.values.filter { it.parentId == node.id }.flatMap(::under)
        return under(item.node)
    }

    fun restore(item: StubTrashItem): String? {
        val parent = nodes[item.node.parentId]?.takeIf { it.kind == "folder" } ?: return "restore_conflict"
        if (clash(parent, item.node.name)) return "restore_conflict"
        fun back(node: StubNode, stored: List<StubNode>) {
            nodes[node.id] = node
            stored.filter { it.parentId == node.id }.forEach { back(it, stored) }
        }
        val subtree = trashed(item)
        back(item.node, subtree)
        removed.keys.removeAll(subtree.map { it.id }.toSet())
        parent.version++
        trash.remove(item)
        trashVersion++
        event("restored", item.node.name)
        return null
    }

    fun purge(item: StubTrashItem) {
        trash.remove(item)
        removed.keys.removeAll(trashed(item).map { it.id }.toSet())
        trashVersion++
    }

    fun trashSnapshot(): String = sha256("$scopeId:$trashVersion:${trash.size}")

    fun entry(node: StubNode, writable: Boolean): JSONObject {
        val folder = node.kind == "folder"
        val isRoot = node.id == root.id
        val operations = buildList {
            if (folder) addAll(listOf("list", "create_folder", "create_file")) else add("download")
            if (!isRoot) addAll(listOf("rename", "move", "copy", "delete"))
        }
        val reads = setOf("list", "download")
        return JSONObject()
            .put("file_id", node.id)
            .put("parent_id", node.parentId ?: JSONObject.NULL)
            .put("path", JSONArray(path(node)))
            .put("kind", node.kind)
            .put("size", node.bytes.size.toLong())
            .put("etag", node.etag)
            .put("mime_type", node.mime)
            .put("capabilities", JSONArray(operations.map {
                JSONObject().put("operation", it).put("permitted", writable || it in reads).put("supported", true)
            }))
    }
}

fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

fun randomToken(bytes: Int = 32): String =
    java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { java.security.SecureRandom().nextBytes(it) })
