/*
 * Stands in for the Caramel API server, which can't be had here: a small working replacement on
 * the JDK's com.sun.net.httpserver, listening on 127.0.0.1, used by the start command and the tests
 * (the app finds it through -Dcaramel.origin). It keeps an in-memory model of users, their drives
 * (scopes) and each drive's files, and does the real work on them: sign-in against a challenge and
 * the Google stand-in's ID tokens, session tokens, listings with paging, content ranges, folder
 * creation, move, copy, delete to the trash, chunked uploads with rotating tickets, favorites,
 * storage and the trash. Error replies are {"error": {"code": ...}} as the app reads them.
 */
package jp.pelveno.caramel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubUser(val email: String, var displayName: String, var role: String, val accountId: String) {
    var status = "registered"
    var lifecycleVersion = sha256("$accountId:0")
    /** Drive scope id → access mode ("write" or "read"). */
    val drives = linkedMapOf<String, String>()
}

class StubFailure(val status: Int, val code: String) : Exception(code)

class StubRequest(val exchange: HttpExchange, val body: ByteArray, val user: StubUser?, val token: String?) {
    val json: JSONObject by lazy { JSONObject(String(body)) }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
}

class CaramelStubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    private val routes = linkedMapOf<String, (StubRequest) -> Any>()
    private val lock = Any()

    val users = linkedMapOf<String, StubUser>()
    val drives = linkedMapOf<String, StubDrive>()
    val sessions = linkedMapOf<String, Pair<String, Long>>()
    val revoked = mutableSetOf<String>()
    private val challenges = linkedMapOf<String, Pair<String, Long>>()
    private val uploads = linkedMapOf<String, Upload>()
    /** The groups shares, rules and settings may name: id → display name. */
    val groups = mapOf("sales" to "営業部", "developers" to "開発部")

    /** The display name of a user (by account id) or a group, or null for one that isn't known. */
    fun principal(type: String, id: String) =
        if (type == "group") groups[id] else users.values.firstOrNull { it.accountId == id }?.displayName

    /** The users and groups whose id or name holds the query, as the sharing and settings searches answer. */
    fun candidates(query: String) = JSONArray(
        (users.values.map { Triple("user", it.accountId, it.displayName) } + groups.map { (id, name) -> Triple("group", id, name) })
            .filter { (_, id, name) -> query.isNotEmpty() && (id.contains(query, true) || name.contains(query, true)) }
            .map { (type, id, name) -> JSONObject().put("type", type).put("id", id).put("display_name", name) },
    )
    val favorites = linkedMapOf<String, MutableList<Pair<String, List<String>>>>()
    /** The Google client id the ID tokens must be issued for. */
    var clientId = GoogleAccounts.DEFAULT_CLIENT_ID
    var pageSize = 20

    private class Upload(val drive: StubDrive, val parent: StubNode, val name: String, val size: Long) {
        var ticket = randomToken()
        var next = 1
        val data = java.io.ByteArrayOutputStream()
    }

    lateinit var settings: StubSettings

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it, "caramel-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
        authRoutes()
        fileRoutes()
        resourceRoutes()
        StubSharing(this)
        settings = StubSettings(this)
        seed()
    }

    fun start() = apply { server.start() }
    override fun close() = server.stop(0)

    fun route(name: String, handler: (StubRequest) -> Any) { routes[name] = handler }

    private val outages = linkedMapOf<String, String>()

    /** Makes the next call of a route fail with the code, as an unreachable upstream would. */
    fun outage(route: String, code: String = "upstream_unavailable") = synchronized(lock) { outages[route] = code }

    private val holds = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.CountDownLatch>()

    /** Holds the calls of a route until the returned latch is counted down, as a slow upstream would. */
    fun hold(route: String) = java.util.concurrent.CountDownLatch(1).also { holds[route] = it }

    /** Puts the model back to its seeded state. */
    fun reset() = synchronized(lock) {
        holds.values.forEach { it.countDown() }; holds.clear()
        users.clear(); drives.clear(); sessions.clear(); revoked.clear(); challenges.clear(); uploads.clear(); favorites.clear(); outages.clear()
        resetHooks.forEach { it() }
        settings.reset()
        seed()
    }

    val resetHooks = mutableListOf<() -> Unit>()

    private fun seed() {
        val hana = StubUser("hana@example.com", "佐藤 花", "admin", "acct-hana")
        val ken = StubUser("ken@example.com", "田中 健", "user", "acct-ken")
        listOf(hana, ken).forEach { users[it.email] = it }
        val team = StubDrive("scope-team", "チームドライブ", "conn-1").also { drives[it.scopeId] = it }
        val archive = StubDrive("scope-archive", "アーカイブ", "conn-1").also { drives[it.scopeId] = it }
        hana.drives[team.scopeId] = "write"
        hana.drives[archive.scopeId] = "read"
        ken.drives[team.scopeId] = "write"
        StubContent.seed(team)
        archive.add(archive.folder(listOf("2023")), "報告書.txt", "file", "昨年の報告です。\n".toByteArray(), "text/plain")
    }

    fun context(user: StubUser, drive: StubDrive) = JSONObject()
        .put("account_id", user.accountId)
        .put("connection_id", drive.connectionId)
        .put("scope_id", drive.scopeId)
        .put("connection_generation", drive.connectionGeneration)
        .put("assignment_generation", "1")

    fun profile(user: StubUser) = JSONObject()
        .put("email", user.email)
        .put("display_name", user.displayName)
        .put("role", user.role)
        .put("account_id", user.accountId)
        .put("scopes", JSONArray(user.drives.map { (scope, mode) ->
            val drive = drives.getValue(scope)
            JSONObject().put("context", context(user, drive)).put("display_name", drive.name).put("access_mode", mode)
        }))

    /** The drive a request's context names, checked against the signed-in user's assignments. */
    fun drive(request: StubRequest, context: JSONObject = request.json.getJSONObject("context")): Pair<StubDrive, Boolean> {
        val user = request.user ?: throw StubFailure(401, "auth_required")
        val drive = drives[context.optString("scope_id")] ?: throw StubFailure(403, "scope_changed")
        val mode = user.drives[drive.scopeId] ?: throw StubFailure(403, "scope_changed")
        val expected = context(user, drive)
        if (context.length() != expected.length() || expected.keys().asSequence().any { context.optString(it) != expected.getString(it) }) {
            throw StubFailure(403, "scope_changed")
        }
        return drive to (mode == "write")
    }

    fun writable(request: StubRequest): StubDrive {
        val (drive, writable) = drive(request)
        if (!writable) throw StubFailure(403, "access_denied")
        return drive
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val path = exchange.requestURI.path
        holds[path]?.await(30, java.util.concurrent.TimeUnit.SECONDS)
        val (status, reply) = try {
            synchronized(lock) {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val user = token?.let { current -> sessions[current]?.takeIf { it.second > now() }?.let { session -> users.values.firstOrNull { it.accountId == session.first } }?.takeIf { it.status == "registered" } }
                outages.remove(path)?.let { throw StubFailure(503, it) }
                val handler = routes[path] ?: routes.entries.firstOrNull { (pattern, _) -> pattern.endsWith("/*") && path.startsWith(pattern.dropLast(1)) }?.value
                    ?: throw StubFailure(404, "not_found")
                200 to handler(StubRequest(exchange, body, user, token))
            }
        } catch (failure: StubFailure) {
            failure.status to if (path == "/v1/files/upload/chunk") JSONObject().put("code", failure.code)
            else JSONObject().put("error", JSONObject().put("code", failure.code))
        } catch (error: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "invalid_input").put("detail", error.toString()))
        }
        val bytes = (if (reply is ByteArray) reply else reply.toString().toByteArray())
        exchange.responseHeaders.add("Content-Type", if (reply is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }

    fun now() = System.currentTimeMillis() / 1000

    fun signedIn(request: StubRequest): StubUser = request.user ?: throw StubFailure(401, "auth_required")

    private fun authRoutes() {
        route("/v1/auth/challenges") {
            val id = UUID.randomUUID().toString()
            val nonce = randomToken(24)
            challenges[id] = nonce to now() + 300
            JSONObject().put("challenge_id", id).put("nonce", nonce).put("expires_at", now() + 300)
        }
        route("/v1/auth/mobile-login") { request ->
            val claims = GoogleAccounts.verify(request.token.orEmpty(), clientId) ?: throw StubFailure(401, "auth_required")
            val (nonce, expires) = challenges.remove(request.json.getString("challenge_id")) ?: throw StubFailure(400, "challenge_invalid")
            if (expires <= now() || claims.getString("nonce") != nonce) throw StubFailure(400, "challenge_invalid")
            val user = users[claims.getString("email")] ?: invited(claims.getString("email"))
            if (user.status != "registered") throw StubFailure(403, "access_denied")
            val token = "caramel_mobile_" + randomToken()
            val expiresAt = now() + 30 * 24 * 3600
            sessions[token] = user.accountId to expiresAt
            audit(user, "auth.mobile_login", "succeeded", user.email, user.accountId)
            JSONObject().put("profile", profile(user)).put("token", token).put("expires_at", expiresAt)
        }
        route("/v1/me") { request -> profile(signedIn(request)) }
        route("/v1/auth/mobile-logout") { request ->
            val token = request.token.orEmpty()
            if (sessions.remove(token) != null) revoked += token
            if (token !in revoked) throw StubFailure(401, "auth_required")
            JSONObject().put("revoked", true)
        }
    }

    /** A sign-in by an unknown e-mail finds the user an admin invited, or is refused. */
    var invited: (String) -> StubUser = { throw StubFailure(403, "invitation_required") }

    /** Records what a route did; the audit log (StubManagement) reads it. */
    var audit: (StubUser, String, String, String, String) -> Unit = { _, _, _, _, _ -> }

    fun node(drive: StubDrive, id: String, path: JSONArray): StubNode {
        val node = drive.nodes[id] ?: throw StubFailure(404, "file_unavailable")
        if (drive.path(node) != (0 until path.length()).map(path::getString)) throw StubFailure(409, "file_changed")
        return node
    }

    fun written(request: StubRequest, drive: StubDrive, node: StubNode, writable: Boolean = true) = JSONObject()
        .put("schema_version", 1)
        .put("request_id", request.json.getString("request_id"))
        .put("context", request.json.getJSONObject("context"))
        .put("entry", drive.entry(node, writable))

    private fun listing(request: StubRequest, drive: StubDrive, folder: StubNode, writable: Boolean): JSONObject {
        val snapshot = sha256("${folder.id}:${folder.version}")
        val given = request.json.optString("snapshot_id", "").takeUnless { request.json.isNull("snapshot_id") }
        if (!given.isNullOrEmpty() && given != snapshot) throw StubFailure(409, "snapshot_expired")
        val cursor = request.json.optString("cursor", "").takeUnless { request.json.isNull("cursor") || it.isEmpty() }
        val offset = cursor?.removePrefix("c")?.toIntOrNull() ?: 0
        val all = drive.children(folder)
        val page = all.drop(offset).take(pageSize)
        val next = offset + page.size
        return JSONObject()
            .put("schema_version", 1)
            .put("context", request.json.getJSONObject("context"))
            .put("folder", drive.entry(folder, writable))
            .put("entries", JSONArray(page.map { drive.entry(it, writable) }))
            .put("snapshot_id", snapshot)
            .put("next_cursor", if (next < all.size) "c$next" else JSONObject.NULL)
    }

    private fun validName(name: String) = name.isNotBlank() && name.length <= 255 && name !in setOf(".", "..") &&
        name.none { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7f }

    private fun fileRoutes() {
        route("/v1/files/root") { request ->
            val (drive, writable) = drive(request)
            listing(request, drive, drive.root, writable)
        }
        route("/v1/files/list") { request ->
            val (drive, writable) = drive(request)
            val folder = node(drive, request.json.getString("folder_id"), request.json.getJSONArray("path"))
            if (folder.kind != "folder") throw StubFailure(400, "invalid_input")
            listing(request, drive, folder, writable)
        }
        route("/v1/files/content") { request ->
            val (drive, _) = drive(request)
            val file = node(drive, request.json.getString("file_id"), request.json.getJSONArray("path"))
            if (file.kind != "file" || request.json.getString("etag") != file.etag) throw StubFailure(409, "file_changed")
            val offset = request.json.getLong("offset")
            val length = request.json.getInt("length")
            if (offset < 0 || offset > file.bytes.size || length !in 1..4 * 1024 * 1024) throw StubFailure(400, "invalid_input")
            val end = minOf(file.bytes.size.toLong(), offset + length).toInt()
            JSONObject()
                .put("schema_version", 1)
                .put("file_id", file.id).put("etag", file.etag).put("size", file.bytes.size.toLong()).put("offset", offset)
                .put("context", request.json.getJSONObject("context")).put("path", JSONArray(drive.path(file)))
                .put("data_base64", Base64.getEncoder().encodeToString(file.bytes.copyOfRange(offset.toInt(), end)))
        }
        route("/v1/files/create-folder") { request ->
            val drive = writable(request)
            val parent = node(drive, request.json.getString("parent_id"), request.json.getJSONArray("path"))
            val name = request.json.getString("name")
            if (!validName(name)) throw StubFailure(400, "invalid_filename")
            if (drive.clash(parent, name)) throw StubFailure(409, "destination_exists")
            val folder = drive.add(parent, name, "folder")
            drive.event("created", name)
            audit(request.user!!, "files.create_folder", "succeeded", name, folder.id)
            written(request, drive, folder)
        }
        for (route in listOf("/v1/files/move", "/v1/files/copy")) route(route) { request ->
            val drive = writable(request)
            val json = request.json
            val source = node(drive, json.getString("source_id"), json.getJSONArray("path"))
            if (json.getString("source_etag") != source.etag) throw StubFailure(409, "file_changed")
            val target = node(drive, json.getString("destination_parent_id"), json.getJSONArray("destination_parent_path"))
            val name = json.getString("destination_name")
            if (!validName(name)) throw StubFailure(400, "invalid_filename")
            if (target.kind != "folder" || drive.inside(source, target)) throw StubFailure(400, "invalid_input")
            val mode = json.getString("mode")
            if ((mode == "copy") != (route == "/v1/files/copy")) throw StubFailure(400, "invalid_input")
            if (drive.clash(target, name) && !(mode == "rename" && name.equals(source.name, true))) throw StubFailure(409, "destination_exists")
            val result = if (mode == "copy") {
                fun copy(node: StubNode, parent: StubNode, as_: String): StubNode =
                    drive.add(parent, as_, node.kind, node.bytes.copyOf(), node.mime).also { made ->
                        drive.children(node).forEach { copy(it, made, it.name) }
                    }
                copy(source, target, name).also { drive.event("created", name) }
            } else {
                drive.nodes[source.parentId]?.let { it.version++ }
                source.parentId = target.id
                source.name = name
                source.version++
                target.version++
                drive.event("changed", name)
                source
            }
            audit(request.user!!, "files.$mode", "succeeded", name, result.id)
            written(request, drive, result)
        }
        route("/v1/files/delete") { request ->
            val drive = writable(request)
            val node = node(drive, request.json.getString("file_id"), request.json.getJSONArray("path"))
            if (request.json.getString("etag") != node.etag) throw StubFailure(409, "file_changed")
            if (node.kind == "folder" && !request.json.getBoolean("confirm_descendants")) throw StubFailure(400, "invalid_input")
            val reply = written(request, drive, node)
            drive.delete(node)
            audit(request.user!!, "files.delete", "succeeded", node.name, node.id)
            reply
        }
        route("/v1/files/upload/begin") { request ->
            val drive = writable(request)
            val parent = node(drive, request.json.getString("parent_id"), request.json.getJSONArray("path"))
            val name = request.json.getString("name")
            if (!validName(name)) throw StubFailure(400, "invalid_filename")
            val size = request.json.getLong("size")
            if (size !in 0..200L * 1024 * 1024) throw StubFailure(400, "invalid_input")
            val upload = Upload(drive, parent, name, size)
            uploads[upload.ticket] = upload
            JSONObject().put("schema_version", 1).put("request_id", request.json.getString("request_id"))
                .put("context", request.json.getJSONObject("context")).put("chunk_bytes", 5 * 1024 * 1024).put("ticket", upload.ticket)
        }
        route("/v1/files/upload/chunk") { request ->
            val context = JSONObject(request.header("X-Caramel-Context").orEmpty())
            drive(request, context)
            val upload = uploads.remove(request.header("X-Caramel-Ticket").orEmpty()) ?: throw StubFailure(409, "source_changed")
            val index = request.header("X-Caramel-Chunk-Index")?.toIntOrNull()
            if (index != upload.next || request.body.size > 5 * 1024 * 1024 ||
                upload.data.size() + request.body.size > upload.size
            ) throw StubFailure(400, "invalid_input")
            upload.data.write(request.body)
            upload.next++
            upload.ticket = randomToken()
            uploads[upload.ticket] = upload
            JSONObject().put("schema_version", 1).put("request_id", request.header("X-Caramel-Request-Id")).put("context", context)
                .put("index", index).put("ticket", upload.ticket)
        }
        route("/v1/files/upload/commit") { request ->
            val drive = writable(request)
            val upload = uploads.remove(request.json.getString("ticket")) ?: throw StubFailure(409, "source_changed")
            if (upload.drive != drive || upload.data.size().toLong() != upload.size) throw StubFailure(409, "source_changed")
            if (drive.clash(upload.parent, upload.name)) throw StubFailure(409, "destination_exists")
            val file = drive.add(upload.parent, upload.name, "file", upload.data.toByteArray(), StubContent.mime(upload.name))
            drive.event("created", upload.name)
            audit(request.user!!, "files.upload", "succeeded", upload.name, file.id)
            written(request, drive, file)
        }
        route("/v1/files/share-links") { request ->
            val (drive, _) = drive(request)
            val node = node(drive, request.json.getString("file_id"), request.json.getJSONArray("path"))
            JSONObject().put("schema_version", 1).put("request_id", request.json.getString("request_id"))
                .put("context", request.json.getJSONObject("context")).put("file_id", node.id).put("path", JSONArray(drive.path(node)))
                .put("links", JSONArray(node.shares.filter { it.type == StubShare.LINK }.map {
                    JSONObject().put("id", it.id.toString()).put("label", it.label).put("url", it.url)
                }))
        }
    }

    fun reply(request: StubRequest) = JSONObject()
        .put("schema_version", 1)
        .put("request_id", request.json.getString("request_id"))
        .put("context", request.json.getJSONObject("context"))

    private fun resourceRoutes() {
        route("/v1/favorites/list") { request ->
            val (drive, _) = drive(request)
            reply(request).put("items", favoriteItems(request.user!!, drive))
        }
        route("/v1/favorites/set") { request ->
            val (drive, _) = drive(request)
            val list = favorites.getOrPut("${request.user!!.accountId}:${drive.scopeId}") { mutableListOf() }
            val id = request.json.getString("folder_id")
            val path = request.json.getJSONArray("path").let { array -> (0 until array.length()).map(array::getString) }
            list.removeAll { it.first == id }
            if (request.json.getBoolean("saved")) {
                val folder = node(drive, id, request.json.getJSONArray("path"))
                if (folder.kind != "folder" || path.isEmpty()) throw StubFailure(400, "invalid_input")
                if (list.size >= 50) throw StubFailure(409, "favorites_full")
                list += id to path
            }
            reply(request).put("items", favoriteItems(request.user, drive))
        }
        route("/v1/files/storage") { request ->
            val (drive, _) = drive(request)
            val used = drive.used()
            // An unlimited (null) quota sends neither total nor free.
            reply(request).put("used", used).put("total", drive.quota).put("free", drive.quota?.let { maxOf(0, it - used) })
        }
        route("/v1/files/trash/list") { request ->
            val (drive, _) = drive(request)
            val snapshot = drive.trashSnapshot()
            val cursor = request.json.optString("cursor", "").takeUnless { request.json.isNull("cursor") || it.isEmpty() }
            val offset = cursor?.let { if (!it.startsWith("$snapshot:")) throw StubFailure(409, "trash_changed") else it.substringAfter(':').toInt() } ?: 0
            val items = drive.trash.sortedByDescending { it.deletedAt }
            val page = items.drop(offset).take(100)
            reply(request)
                .put("items", JSONArray(page.map {
                    JSONObject().put("trash_id", it.id).put("name", it.node.name).put("original_location", it.location)
                        .put("deleted_at", it.deletedAt.toString()).put("item_token", it.token).put("can_operate", true)
                }))
                .put("snapshot", snapshot).put("total", items.size)
                .put("next_cursor", if (offset + page.size < items.size) "$snapshot:${offset + page.size}" else JSONObject.NULL)
        }
        route("/v1/files/trash/change") { request ->
            val drive = writable(request)
            val item = drive.trash.firstOrNull { it.token == request.json.getString("item_token") } ?: throw StubFailure(409, "trash_changed")
            when (request.json.getString("action")) {
                "restore" -> drive.restore(item)?.let { throw StubFailure(409, it) }
                "delete" -> if (request.json.getString("confirm_name") != item.node.name) throw StubFailure(400, "invalid_input") else drive.purge(item)
                else -> throw StubFailure(400, "invalid_input")
            }
            audit(request.user!!, "trash.${request.json.getString("action")}", "succeeded", item.node.name, item.id)
            reply(request).put("changed", true)
        }
    }

    private fun favoriteItems(user: StubUser, drive: StubDrive) = JSONArray(
        favorites["${user.accountId}:${drive.scopeId}"].orEmpty().map { (id, path) -> JSONObject().put("folder_id", id).put("path", JSONArray(path)) },
    )

    /** The audit log, user administration and invitations; made last, as it sets the hooks above. */
    val admin = StubAdmin(this)
    val notifications = StubNotifications(this)
}
