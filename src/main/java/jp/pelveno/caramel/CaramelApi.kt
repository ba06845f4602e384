/*
 * Wraps a JSON-over-HTTP service for sign-in, profile lookup, folder listing, content reads, file
 * changes, share links and chunked uploads. Most public methods build a body, often starting from
 * base() with a fresh request_id and the caller's AccessContext, send it through request(), post()
 * or get(), and then check that the reply echoes the schema version, context, ids and paths before
 * turning it into Profile, Listing, Entry or ShareLink values. A mismatch ends in
 * IOException("invalid_response"), and a non-2xx status becomes ApiFailure carrying the server's
 * error code. Uploads run in order: beginUpload yields a ticket, uploadChunk sends each chunk and
 * returns a ticket, and commitUpload turns a ticket into an Entry.
 */
package jp.pelveno.caramel

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The origin is joined to each route by plain string concatenation, and every route here begins
 * with a slash. The connect function is the only place connections are opened, so replacing it
 * changes how post, get and uploadChunk reach the network.
 */
class CaramelApi(
    private val origin: String = BuildConfig.SERVICE_ORIGIN,
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {
    // A missing key fails inside getString. An empty or whitespace-only value fails here with
    // invalid_response, so callers never receive a blank id from this helper.
    private fun requiredString(json: JSONObject, key: String): String =
        json.getString(key).also { if (it.isBlank()) throw IOException("invalid_response") }

    // Reads the success stream for 2xx statuses and the error stream otherwise. The error stream
    // can be null, and that case ends in empty_response. The limit counts total bytes, not bytes
    // per read.
    private fun readLimited(
        connection: HttpURLConnection,
        limit: Int = 8 * 1024 * 1024
    ): ByteArray =
        (if (connection.responseCode in 200..299) connection.inputStream
        else connection.errorStream)?.use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The sum is taken as Long so it cannot overflow Int. For example, with a
                    // limit of 65536 and 65000 bytes already held, an 8192-byte read gives 73192
                    // and throws before anything is written.
                    if (output.size().toLong() + count > limit)
                        throw IOException("response_too_large")
                    output.write(buffer, 0, count)
                }
            }.toByteArray()
        } ?: throw IOException("empty_response")

    // The reply must be a JSON object, otherwise the JSONObject constructor throws instead of
    // returning.
    private fun request(
        route: String,
        payload: JSONObject,
        token: String? = null
    ): JSONObject =
        JSONObject(post(route, payload.toString(), token))

    internal fun post(
        route: String,
        payload: String,
        token: String? = null,
        limit: Int = 8 * 1024 * 1024
    ): String {
        val connection = connect(URL(origin + route))
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            // Read timeouts vary by route: 300 seconds for inspect, 90 seconds for any trash
            // route, and 30 seconds for everything else.
            connection.readTimeout =
                when {
                    route == "/v1/ai/inspect" -> 300_000
                    route.startsWith("/v1/files/trash/") -> 90_000
                    else -> 30_000
                }
            connection.doOutput = true
            // Redirects are not followed. A 3xx reply is therefore read as an error body, or fails
            // as empty_response when it has no body.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Caramel-Client", "android")
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            // Kotlin's toByteArray encodes as UTF-8, which matches the charset declared in
            // Content-Type.
            connection.outputStream.use { it.write(payload.toByteArray()) }
            // The body is read before the status check so that an error reply can still supply its
            // code.
            val body = verifyUniqueJsonKeys(readLimited(connection, limit).toString(Charsets.UTF_8))
            if (connection.responseCode !in 200..299) {
                // The nested error.code is tried first, then a top-level code, then http_error.
                // For example, {"error":{"code":"quota"}} gives "quota" and {} gives "http_error".
                // An error object without a code gives an empty string, because optString returns
                // "" rather than null. A body that is not JSON throws JSONException here instead
                // of ApiFailure.
                val error = JSONObject(body)
                throw ApiFailure(
                    error.optJSONObject("error")?.optString("code")
                        ?: error.optString("code", "http_error")
                )
            }
            body
        } finally {
            // Runs on success and on every exception, so each connection is released once the body
            // has been read.
            connection.disconnect()
        }
    }

    // Same flow as post, but without a request body, with a fixed 30-second read timeout and a
    // default limit of 64 KiB instead of 8 MiB.
    internal fun get(route: String, token: String, limit: Int = 64 * 1_024): String {
        val connection = connect(URL(origin + route))
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            val body = verifyUniqueJsonKeys(readLimited(connection, limit).toString(Charsets.UTF_8))
            if (connection.responseCode !in 200..299) {
                val error = JSONObject(body)
                throw ApiFailure(
                    error.optJSONObject("error")?.optString("code")
                        ?: error.optString("code", "http_error")
                )
            }
            body
        } finally {
            connection.disconnect()
        }
    }

    // A null invitationId is sent as an explicit JSON null, not left out of the body.
    fun challenge(invitationId: String?): Challenge {
        val response = request(
            "/v1/auth/challenges",
            JSONObject().put("invitation_id", invitationId ?: JSONObject.NULL)
        )
        // Both sides are epoch seconds. A challenge whose expires_at equals the current second
        // already counts as expired.
        if (response.getLong("expires_at") <= System.currentTimeMillis() / 1000)
            throw IOException("expired_challenge")
        return Challenge(requiredString(response, "challenge_id"), requiredString(response, "nonce"))
    }

    // The idToken travels only as a Bearer header. The body carries just the challenge id.
    fun login(challengeId: String, idToken: String): Profile =
        parseProfile(
            request(
                "/v1/auth/login",
                JSONObject().put("challenge_id", challengeId),
                idToken
            )
        )

    fun me(token: String): Profile =
        parseProfile(JSONObject(get("/v1/me", token)))

    fun mobileLogin(challengeId: String, idToken: String): Pair<Profile, SavedLogin> {
        val response = request(
            "/v1/auth/mobile-login",
            JSONObject().put("challenge_id", challengeId),
            idToken
        )
        val profile = parseProfile(response.getJSONObject("profile"))
        val saved = SavedLogin(
            response.getString("token"),
            profile.accountId,
            response.getLong("expires_at")
        )
        // The token must be caramel_mobile_ followed by exactly 43 characters from letters,
        // digits, underscore and hyphen. accountId can be blank when the profile has neither an
        // account_id nor any scopes, and that case is rejected here. The expiry must lie strictly
        // in the future.
        if (!saved.token.matches(Regex("caramel_mobile_[A-Za-z0-9_-]{43}")) ||
            saved.accountId.isBlank() ||
            saved.expiresAt <= System.currentTimeMillis() / 1000
        ) throw ContractError()
        return profile to saved
    }

    // Sends an empty JSON object. A missing revoked field throws JSONException, and revoked=false
    // throws ContractError.
    fun mobileLogout(token: String) {
        if (!JSONObject(post("/v1/auth/mobile-logout", "{}", token))
                .getBoolean("revoked")
        ) throw ContractError()
    }

    internal fun parseProfile(response: JSONObject): Profile {
        // An absent role counts as user. Any value other than user or admin is rejected, including
        // an empty string.
        val role = response.optString("role", "user")
        if (role !in setOf("user", "admin")) throw ContractError()
        val scopes = response.getJSONArray("scopes")
        val email = requiredString(response, "email")
        // display_name is optional and becomes an empty string when absent.
        val displayName = response.optString("display_name")
        val parsedScopes = (0 until scopes.length()).map { index ->
            val item = scopes.getJSONObject(index)
            val data = item.getJSONObject("context")
            DriveScope(
                AccessContext(
                    requiredString(data, "account_id"),
                    requiredString(data, "connection_id"),
                    requiredString(data, "scope_id"),
                    requiredString(data, "connection_generation"),
                    requiredString(data, "assignment_generation")
                ),
                requiredString(item, "display_name"),
                requiredString(item, "access_mode")
            )
        }
        // Falls back to the first scope's account_id, which has already passed requiredString in
        // parsedScopes. With no scopes and no account_id, the result is an empty string.
        val accountId = response.optString("account_id").ifBlank {
            (0 until scopes.length()).firstOrNull()?.let {
                scopes.getJSONObject(it).getJSONObject("context").getString("account_id")
            }.orEmpty()
        }
        return Profile(email, displayName, parsedScopes, accountId, role)
    }

    // Each call creates a new UUID, so every request carries a distinct request_id. written() and
    // shareLinks compare the echoed id against it.
    private fun base(context: AccessContext) = JSONObject()
        .put("request_id", UUID.randomUUID().toString())
        .put("context", context.json())

    fun root(context: AccessContext, token: String): Listing =
        parseListing(
            request("/v1/files/root", base(context), token),
            context
        )

    fun list(
        context: AccessContext,
        folderId: String,
        path: List<String>,
        token: String,
        cursor: String? = null,
        snapshotId: String? = null
    ): Listing {
        // cursor and snapshot_id are sent as JSON null when not given. Listing supplies a snapshot
        // id and a next cursor that can be passed back for the following page.
        val body = base(context)
            .put("folder_id", folderId)
            .put("path", JSONArray(path))
            .put("cursor", cursor ?: JSONObject.NULL)
            .put("snapshot_id", snapshotId ?: JSONObject.NULL)
        return parseListing(request("/v1/files/list", body, token), context)
    }

    internal fun parseListing(data: JSONObject, context: AccessContext): Listing {
        val returnedContext = data.getJSONObject("context")
        // All five context fields must equal the requested ones, so a listing from another
        // connection or an older generation is refused as a whole.
        if (data.getInt("schema_version") != 1 ||
            returnedContext.getString("account_id") != context.accountId ||
            returnedContext.getString("connection_id") != context.connectionId ||
            returnedContext.getString("scope_id") != context.scopeId ||
            returnedContext.getString("connection_generation") !=
                context.connectionGeneration ||
            returnedContext.getString("assignment_generation") !=
                context.assignmentGeneration
        ) throw IOException("invalid_response")
        val entries = data.getJSONArray("entries")
        return Listing(
            parseEntry(data.getJSONObject("folder")),
            (0 until entries.length()).map { parseEntry(entries.getJSONObject(it)) },
            requiredString(data, "snapshot_id"),
            if (data.isNull("next_cursor")) null
            else requiredString(data, "next_cursor")
        )
    }

    private fun parseEntry(data: JSONObject): Entry {
        val path = data.getJSONArray("path")
        val capabilities = data.getJSONArray("capabilities")
        // An operation counts only when both permitted and supported are true, and a missing flag
        // reads as false. A permitted entry with no operation name adds an empty string, and
        // repeated names collapse in the set.
        val operations = (0 until capabilities.length()).mapNotNull { index ->
            val item = capabilities.getJSONObject(index)
            item.optString("operation").takeIf {
                item.optBoolean("permitted") && item.optBoolean("supported")
            }
        }.toSet()
        val kind = requiredString(data, "kind").also {
            if (it !in setOf("folder", "file")) throw IOException("invalid_response")
        }
        // parent_id is nullable, while a missing etag becomes an empty string through optString.
        return Entry(
            requiredString(data, "file_id"),
            if (data.isNull("parent_id")) null else requiredString(data, "parent_id"),
            (0 until path.length()).map { path.getString(it) },
            kind,
            data.getLong("size"),
            data.optString("etag"),
            requiredString(data, "mime_type"),
            operations
        )
    }

    fun content(
        context: AccessContext,
        entry: Entry,
        offset: Long,
        length: Int,
        token: String
    ): ByteArray {
        // The request repeats the entry's path, id, etag and size so the reply can be checked
        // against the same entry.
        val body = base(context)
            .put("path", JSONArray(entry.path))
            .put("file_id", entry.id)
            .put("etag", entry.etag)
            .put("size", entry.size)
            .put("offset", offset)
            .put("length", length)
        val response = request("/v1/files/content", body, token)
        // Besides the context, the reply must match the file id, etag, size, offset and full path.
        // A changed etag therefore fails instead of returning bytes from a different revision.
        if (response.getInt("schema_version") != 1 ||
            requiredString(response, "file_id") != entry.id ||
            requiredString(response, "etag") != entry.etag ||
            response.getLong("size") != entry.size ||
            response.getLong("offset") != offset ||
            !sameContext(response.getJSONObject("context"), context) ||
            response.getJSONArray("path").let { returnedPath ->
                (0 until returnedPath.length()).map { returnedPath.getString(it) }
            } != entry.path
        ) throw IOException("invalid_response")
        return Base64.decode(response.getString("data_base64"), Base64.DEFAULT).also {
            // The expected size is the smaller of the requested length and the bytes left. For
            // example, size 10000, offset 8192 and length 4096 expect 1808 bytes.
            if (it.size.toLong() != minOf(length.toLong(), entry.size - offset)) {
                throw IOException("invalid_response")
            }
        }
    }

    // Compares all five context fields. A missing field throws JSONException instead of returning
    // false.
    private fun sameContext(data: JSONObject, context: AccessContext): Boolean =
        data.getString("account_id") == context.accountId &&
            data.getString("connection_id") == context.connectionId &&
            data.getString("scope_id") == context.scopeId &&
            data.getString("connection_generation") == context.connectionGeneration &&
            data.getString("assignment_generation") == context.assignmentGeneration

    // Used by createFolder, transfer, delete and commitUpload. The echoed request_id is compared
    // with the one base() placed in this same payload.
    private fun written(
        route: String,
        payload: JSONObject,
        context: AccessContext,
        token: String
    ): Entry {
        val response = request(route, payload, token)
        if (response.getInt("schema_version") != 1 ||
            requiredString(response, "request_id") != payload.getString("request_id") ||
            !sameContext(response.getJSONObject("context"), context)
        ) throw IOException("invalid_response")
        return parseEntry(response.getJSONObject("entry"))
    }

    fun createFolder(
        context: AccessContext,
        parent: Entry,
        name: String,
        token: String
    ): Entry {
        val entry = written(
            "/v1/files/create-folder",
            base(context)
                .put("path", JSONArray(parent.path))
                .put("parent_id", parent.id)
                .put("name", name)
                .put("operation_id", UUID.randomUUID().toString()),
            context,
            token
        )
        // The new entry must be a folder, sit directly under parent, and have the parent's path
        // with name appended.
        if (entry.kind != "folder" || entry.parentId != parent.id ||
            entry.path != parent.path + name
        ) throw IOException("invalid_response")
        return entry
    }

    fun transfer(
        context: AccessContext,
        source: Entry,
        destination: Entry,
        name: String,
        mode: String,
        token: String
    ): Entry {
        // Runs before any network call and throws IllegalArgumentException for any other mode.
        require(mode in setOf("rename", "move", "copy"))
        val body = base(context)
            .put("path", JSONArray(source.path))
            .put("source_id", source.id)
            .put("source_parent_id", source.parentId)
            .put("source_etag", source.etag)
            .put("destination_parent_path", JSONArray(destination.path))
            .put("destination_parent_id", destination.id)
            .put("destination_name", name)
            .put("operation_id", UUID.randomUUID().toString())
            .put("mode", mode)
        // Rename and move share the move route, and the mode field in the body tells them apart.
        val entry = written(
            if (mode == "copy") "/v1/files/copy"
            else "/v1/files/move",
            body,
            context,
            token
        )
        // A copy must produce a new id, while rename and move must keep the source id. For
        // example, mode copy returning source.id gives true == true and throws.
        if (entry.kind != source.kind || entry.parentId != destination.id ||
            entry.path != destination.path + name ||
            (entry.id == source.id) == (mode == "copy")
        ) throw IOException("invalid_response")
        return entry
    }

    fun delete(context: AccessContext, source: Entry, token: String) {
        val entry = written(
            "/v1/files/delete",
            base(context)
                .put("path", JSONArray(source.path))
                .put("file_id", source.id)
                .put("parent_id", source.parentId)
                .put("etag", source.etag)
                .put("confirm_descendants", source.kind == "folder")
                .put("operation_id", UUID.randomUUID().toString()),
            context,
            token
        )
        // The reply entry must keep the source id and path.
        if (entry.id != source.id || entry.path != source.path)
            throw IOException("invalid_response")
    }

    fun shareLinks(context: AccessContext, source: Entry, token: String): List<ShareLink> {
        val body = base(context).put("path", JSONArray(source.path)).put("file_id", source.id)
        val response = request("/v1/files/share-links", body, token)
        if (response.getInt("schema_version") != 1 ||
            requiredString(response, "request_id") != body.getString("request_id") ||
            !sameContext(response.getJSONObject("context"), context) ||
            requiredString(response, "file_id") != source.id ||
            response.getJSONArray("path").let { path ->
                (0 until path.length()).map { path.getString(it) }
            } != source.path
        ) throw IOException("invalid_response")
        val links = response.getJSONArray("links")
        // More than 100 links rejects the whole reply rather than truncating it.
        if (links.length() > 100) throw IOException("invalid_response")
        return (0 until links.length()).map { index ->
            val item = links.getJSONObject(index)
            val rawUrl = requiredString(item, "url")
            // URI throws URISyntaxException for a malformed string before any of the checks below
            // run.
            val url = URI(rawUrl)
            // Each URL must be https with a host, no user info, query or fragment, at most 4096
            // characters, and a path of /s/<token> or /index.php/s/<token>.
            if (rawUrl.length > 4096 || url.scheme != "https" || url.host.isNullOrBlank() ||
                url.userInfo != null || url.query != null || url.fragment != null ||
                !Regex("""/(?:index\.php/)?s/[A-Za-z0-9_-]+""").matches(url.rawPath.orEmpty())
            ) throw IOException("invalid_response")
            // The label may be empty, because getString does not use the blank check.
            ShareLink(requiredString(item, "id"), item.getString("label"), rawUrl)
        }.also {
            // Duplicate link ids reject the whole list.
            if (it.map(ShareLink::id).toSet().size != it.size)
                throw IOException("invalid_response")
        }
    }

    fun beginUpload(
        context: AccessContext,
        parent: Entry,
        name: String,
        size: Long,
        token: String
    ): Pair<String, Int> {
        // No operation_id is sent at this step. The parent and name are fixed here, before any
        // bytes are sent.
        val body = base(context)
            .put("path", JSONArray(parent.path))
            .put("parent_id", parent.id)
            .put("name", name)
            .put("size", size)
        val response = request("/v1/files/upload/begin", body, token)
        if (response.getInt("schema_version") != 1 ||
            requiredString(response, "request_id") != body.getString("request_id") ||
            !sameContext(response.getJSONObject("context"), context) ||
            response.getInt("chunk_bytes") != 5 * 1024 * 1024
        ) throw IOException("invalid_response")
        return requiredString(response, "ticket") to response.getInt("chunk_bytes")
    }

    // The chunk is sent as raw bytes in the body, so context, ticket, index and request id travel
    // in headers. A fresh request id is created for each call and must come back in the reply.
    fun uploadChunk(
        context: AccessContext,
        ticket: String,
        index: Int,
        bytes: ByteArray,
        token: String
    ): String {
        val requestId = UUID.randomUUID().toString()
        val connection = connect(URL(origin + "/v1/files/upload/chunk"))
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 90_000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Caramel-Context", context.json().toString())
            connection.setRequestProperty("X-Caramel-Ticket", ticket)
            connection.setRequestProperty("X-Caramel-Chunk-Index", index.toString())
            connection.setRequestProperty("X-Caramel-Request-Id", requestId)
            connection.outputStream.use { it.write(bytes) }
            // Uses readLimited's default 8 MiB limit and parses the body directly.
            val body = JSONObject(readLimited(connection).toString(Charsets.UTF_8))
            if (connection.responseCode !in 200..299) {
                // Only a top-level code is read here, with http_error as the fallback.
                throw ApiFailure(body.optString("code", "http_error"))
            }
            if (body.getInt("schema_version") != 1 ||
                requiredString(body, "request_id") != requestId ||
                !sameContext(body.getJSONObject("context"), context) ||
                body.getInt("index") != index
            ) throw IOException("invalid_response")
            // The ticket from the reply is returned, so the value carried into the next chunk or
            // the commit is the one the server sent.
            requiredString(body, "ticket")
        } finally {
            connection.disconnect()
        }
    }

    fun commitUpload(
        context: AccessContext,
        parent: Entry,
        name: String,
        ticket: String,
        token: String
    ): Entry {
        // The body holds only the ticket and a fresh operation id. parent and name are used only
        // to check the reply.
        val body = base(context)
            .put("ticket", ticket)
            .put("operation_id", UUID.randomUUID().toString())
        val entry = written("/v1/files/upload/commit", body, context, token)
        // The committed entry must be a file, directly under parent, with the parent's path plus
        // name.
        if (entry.kind != "file" || entry.parentId != parent.id ||
            entry.path != parent.path + name
        ) throw IOException("invalid_response")
        return entry
    }

}
