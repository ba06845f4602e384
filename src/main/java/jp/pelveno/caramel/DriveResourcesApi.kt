/*
 * Calls three CaramelApi POST endpoints: storage usage, trash listing and trash changes. Each
 * request carries a fresh random request_id and the serialised access context. Each response must
 * pass verifyUniqueJsonKeys and decode with wireJson. It must then echo schema 1, the same
 * request_id and an equal context, or ContractError is thrown; trash pages get further field
 * limits.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 2,097,152 bytes is 2 MiB, passed as the response limit only for trash listing.
 */
private const val TRASH_RESPONSE_LIMIT = 2_097_152

internal class DriveResourcesApi(
    private val api: CaramelApi,
) {
    private fun request(context: AccessContext) = buildJsonObject {
        put("request_id", UUID.randomUUID().toString())
        put("context", wireJson.encodeToJsonElement(AccessContext.serializer(), context))
    }

    /**
     * samePayload must be a payload built by request, because a missing request_id fails the
     * non-null assertion.
     */
    private fun check(schema: Int, id: String, contextValue: AccessContext, samePayload: JsonObject, expected: AccessContext) {
        if (schema != 1 || id != samePayload["request_id"]!!.jsonPrimitive.content || contextValue != expected) {
            throw ContractError()
        }
    }

    fun storage(context: AccessContext, token: String): StorageUsage {
        val payload = request(context)
        val body = verifyUniqueJsonKeys(api.post("/v1/files/storage", payload.toString(), token))
        val result = wireJson.decodeFromString<StorageUsage>(body)
        check(result.schema, result.requestId, result.context, payload, context)
        val values = listOfNotNull(result.used, result.total, result.free)
        // 9,007,199,254,740,991 is 2^53 − 1, the largest integer a double holds exactly; absent
        // values are skipped.
        if ((values.isNotEmpty() && values.any { it !in 0..9_007_199_254_740_991L })) throw ContractError()
        return result
    }

    fun trash(context: AccessContext, token: String, cursor: String?): TrashPage {
        // A null cursor is sent as JSON null rather than omitted.
        val payload = JsonObject(request(context) + ("cursor" to (cursor?.let(::JsonPrimitive) ?: JsonNull)))
        val body = verifyUniqueJsonKeys(api.post("/v1/files/trash/list", payload.toString(), token, TRASH_RESPONSE_LIMIT))
        val result = wireJson.decodeFromString<TrashPage>(body)
        check(result.schema, result.requestId, result.context, payload, context)
        // The page needs a 64-hex snapshot, at most 100 items, a total from 0 to 20,000 and unique
        // item ids. Each item needs a non-blank name of up to 255 characters, bounded location and
        // token lengths, a token whenever it can be operated on, and a numeric deletedAt.
        if (!Regex("[a-f0-9]{64}").matches(result.snapshot) || result.items.size > 100 ||
            result.total !in 0..20_000 ||
            result.items.map(TrashEntry::id).distinct().size != result.items.size ||
            result.items.any { it.name.isBlank() || it.name.length > 255 || it.location.length > 4096 || it.token.length > 16_384 || (it.canOperate && it.token.isBlank()) || it.deletedAt.toLongOrNull() == null }
        ) throw ContractError()
        return result
    }

    fun change(context: AccessContext, token: String, entry: TrashEntry, action: String) {
        val payload = JsonObject(request(context) + buildJsonObject {
            put("operation_id", UUID.randomUUID().toString())
            put("action", action)
            put("item_token", entry.token)
            // The item name is sent as confirmation only for delete; other actions send an empty
            // string.
            put("confirm_name", if (action == "delete") entry.name else "")
        })
        val body = verifyUniqueJsonKeys(api.post("/v1/files/trash/change", payload.toString(), token))
        val result = wireJson.decodeFromString<SettingsChanged>(body)
        check(result.schemaVersion, result.requestId, result.context, payload, context)
        // A response that reports no change is treated as a contract violation, not a no-op.
        if (!result.changed) throw ContractError()
    }
}
