/*
 * Wraps four sharing calls on api: reading shares, reading ACL rules, searching candidates and
 * applying changes. Each call builds a request with a fresh random id, posts it as JSON, runs the
 * reply through verifyUniqueJsonKeys and decodes it. Replies must echo the sent id and context,
 * and reads and searches must also echo the file id and path; otherwise ContractError is thrown.
 */
package jp.pelveno.caramel

import java.net.URI
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

class SharingApi(private val api: CaramelApi) {
    /**
     * A new UUID per call ties each reply to the request that produced it.
     */
    private fun request(context: AccessContext, file: Entry) = VersionsRequest(
        UUID.randomUUID().toString(), context, file.path, file.id)

    private fun check(
        schema: Int,
        id: String,
        context: AccessContext,
        fileId: String,
        path: List<String>,
        request: VersionsRequest,
    ) {
        // Schema must be exactly 1, and any other mismatch also breaks the contract.
        if (schema != 1 || id != request.requestId || context != request.context ||
            fileId != request.fileId || path != request.path
        ) {
            throw ContractError()
        }
    }

    fun read(context: AccessContext, file: Entry, token: String): SharingResponse {
        val request = request(context, file)
        val response = wireJson.decodeFromString<SharingResponse>(
            verifyUniqueJsonKeys(
                api.post("/v1/files/sharing", wireJson.encodeToString(request), token, 1_048_576)))
        check(response.schemaVersion, response.requestId, response.context, response.fileId,
            response.path, request)
        // Snapshot must be 64 lowercase hex characters, with at most 100 shares and unique ids, so
        // ids "7" and "7" give a set of size 1 against 2 and fail.
        if (!response.snapshot.matches(Regex("[a-f0-9]{64}")) || response.shares.size > 100 ||
            response.shares.map { it.id }.toSet().size != response.shares.size) throw ContractError()
        // Ids are 1 to 20 digits, type is 0, 1 or 3, and permissions fit five bits, so 31 passes
        // and 32 fails.
        response.shares.forEach { share ->
            if (!share.id.matches(Regex("[0-9]{1,20}")) || share.shareType !in setOf(0, 1, 3) ||
                share.permissions !in 0..31
            ) throw ContractError()
            // Only type 3 may carry a URL, and every other type must have an empty one.
            if (share.shareType == 3) {
                val url = URI(share.url)
                val host = url.host ?: ""
                // Accepts https on a subdomain of xdrive.jp with no explicit port, credentials,
                // query or fragment, and a path like /s/Ab_9 or /index.php/s/Ab_9; an unparsable
                // URL makes URI throw first.
                if (url.scheme != "https" || !host.matches(Regex("[a-z0-9-]+\\.xdrive\\.jp")) ||
                    url.port != -1 || url.userInfo != null || url.query != null ||
                    url.fragment != null || !url.path.matches(Regex("/(index\\.php/)?s/[A-Za-z0-9_-]+"))
                ) throw ContractError()
            } else if (share.url.isNotEmpty()) {
                throw ContractError()
            }
        }
        return response
    }

    fun acl(context: AccessContext, file: Entry, token: String): AclResponse {
        val request = request(context, file)
        val response = wireJson.decodeFromString<AclResponse>(
            verifyUniqueJsonKeys(
                api.post("/v1/files/acl", wireJson.encodeToString(request), token, 1_048_576)))
        check(response.schemaVersion, response.requestId, response.context, response.fileId,
            response.path, request)
        // Rules and inherited may each hold at most 200 entries.
        if (!response.snapshot.matches(Regex("[a-f0-9]{64}")) || response.rules.size > 200 ||
            response.inherited.size > 200) throw ContractError()
        // Duplicates are judged per list by type and id, so one pair may appear once in each list.
        listOf(response.rules, response.inherited).forEach { list ->
            if (list.map { it.type to it.id }.toSet().size != list.size) throw ContractError()
            if (list.isEmpty()) return@forEach
            // Every rule names a user or group with a non-blank id, and mask and permissions lie
            // in 0..31.
            list.forEach { rule ->
                if (rule.type !in setOf("user", "group") || rule.id.isBlank() ||
                    rule.mask !in 0..31 || rule.permissions !in 0..31
                ) throw ContractError()
            }
        }
        return response
    }

    fun search(context: AccessContext, file: Entry, token: String, search: String, acl: Boolean):
        List<ShareCandidate> {
        val request = request(context, file)
        // Adds the search text under a search key beside the request fields.
        val body = JsonObject(wireJson.encodeToJsonElement(request).jsonObject +
            ("search" to JsonPrimitive(search)))
        val response = wireJson.decodeFromString<CandidatesResponse>(
            verifyUniqueJsonKeys(api.post("/v1/files/${if (acl) "acl" else "sharing"}/search",
                body.toString(), token, 262_144)))
        check(response.schemaVersion, response.requestId, response.context, response.fileId,
            response.path, request)
        // Allows at most 200 candidates, each a user or group with a non-blank id and display
        // name.
        if (response.candidates.size > 200) throw ContractError()
        if (response.candidates.any {
            it.type !in setOf("user", "group") || it.id.isBlank() || it.displayName.isBlank()
        }) {
            throw ContractError()
        }
        return response.candidates
    }

    fun change(
        context: AccessContext,
        file: Entry,
        token: String,
        fields: JsonObject,
        acl: Boolean,
        enable: Boolean = false,
    ) {
        val request = request(context, file)
        // In a map sum the later keys win, so fields override request keys of the same name, and
        // the fresh operation_id overrides any in fields.
        val body = JsonObject(wireJson.encodeToJsonElement(request).jsonObject + fields +
            ("operation_id" to JsonPrimitive(UUID.randomUUID().toString())))
        // enable wins over acl, so enable true posts to acl/enable whatever acl says.
        val endpoint = if (enable) "acl/enable" else if (acl) "acl/set" else "sharing/change"
        val changed = wireJson.decodeFromString<SharingChanged>(
            verifyUniqueJsonKeys(api.post("/v1/files/$endpoint", body.toString(), token)))
        // Only schema, request id, context and the changed flag are checked, and changed false
        // throws.
        if (changed.schemaVersion != 1 || changed.requestId != request.requestId ||
            changed.context != context || !changed.changed
        ) {
            throw ContractError()
        }
    }
}
