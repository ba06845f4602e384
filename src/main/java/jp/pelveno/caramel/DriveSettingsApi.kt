/*
 * Reads a settings section, submits changes to it and searches share candidates, each by posting a
 * JSON body through CaramelApi. Every request starts from body(), which adds a fresh request_id.
 * check() then requires schema 1, the echoed request_id and the same context in the reply. Each
 * method adds its own bounds before returning. change() reuses the context, section and snapshot
 * of a DriveSettingsPage such as read() returns.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 共有設定の取得・差分変更・共有候補の検索。
 * 応答はスキーマ・要求 ID・コンテキストと各上限を検証してから返す。
 */
class DriveSettingsApi(private val api: CaramelApi) {

    private fun body(context: AccessContext, section: String): JsonObject =
        buildJsonObject {
            // A new random ID per body lets check() match the reply to this exact request.
            put("request_id", UUID.randomUUID().toString())
            put("context", wireJson.encodeToJsonElement(AccessContext.serializer(), context))
            put("section", section)
        }

    private fun check(
        schema: Int,
        id: String?,
        got: AccessContext,
        req: JsonObject,
        exp: AccessContext,
    ) {
        // The !! holds because every request passed in was built by body(), which always sets
        // request_id; any mismatch throws ContractError.
        if (schema != 1 || id != req["request_id"]!!.jsonPrimitive.content || got != exp) {
            throw ContractError()
        }
    }

    fun read(context: AccessContext, section: String, token: String): DriveSettingsPage {
        val b = body(context, section)
        val p = wireJson
            .decodeFromString<DriveSettingsPage>(verifyUniqueJsonKeys(api.post("/v1/settings", b.toString(), token, 2097152)))
        check(p.schemaVersion, p.requestId, p.context, b, context)
        val ids = p.fields.map { it.key }
        val recIds = p.records.map { it["id"] }
        // Rejects a page for another section, a blank or over-255-char target, a snapshot that is
        // not 64 lowercase hex characters, more than 200 fields or 1000 records, duplicate field
        // keys or record ids, an unknown field kind, a blank key or a value over 16384 chars.
        if (p.section != section || p.targetUid.isBlank() || p.targetUid.length > 255 ||
            !p.snapshot.matches(Regex("[a-f0-9]{64}")) || p.fields.size > 200 || p.records.size > 1000 ||
            ids.toSet().size != ids.size || recIds.toSet().size != recIds.size ||
            p.fields.any {
                it.kind !in setOf("text", "multiline", "toggle", "number", "color", "frequency", "groups", "permissions") ||
                    it.value.length > 16384 || it.key.isBlank()
            }
        ) throw ContractError()
        return p
    }

    fun change(
        page: DriveSettingsPage,
        token: String,
        action: String,
        values: Map<String, String>,
        itemId: String,
        secrets: Map<String, String>,
    ): Map<String, String> {
        // Map plus adds the change keys to the base body; none overlap, so request_id, context and
        // section stay as body() set them.
        val body = JsonObject(
            body(page.context, page.section) + buildJsonObject {
                put("operation_id", UUID.randomUUID().toString())
                put("snapshot", page.snapshot)
                put("action", action)
                put("item_id", itemId)
                put("values", JsonObject(values.mapValues { JsonPrimitive(it.value) }))
                put("secrets", JsonObject(secrets.mapValues { JsonPrimitive(it.value) }))
            }
        )
        val changed = wireJson
            .decodeFromString<SettingsChanged>(verifyUniqueJsonKeys(api.post("/v1/settings/change", body.toString(), token, 65536)))
        check(changed.schemaVersion, changed.requestId, changed.context, body, page.context)
        // An empty secrets map passes; otherwise only totp_secret and backup_codes, each up to
        // 4096 chars, are returned.
        if (!changed.changed || changed.secrets.any { it.key !in setOf("totp_secret", "backup_codes") || it.value.length > 4096 }) {
            throw ContractError()
        }
        return changed.secrets
    }

    /** 共有先となる個人・グループの候補を検索する。 */
    fun search(
        context: AccessContext,
        section: String,
        token: String,
        query: String,
        itemId: String,
    ): List<ShareCandidate> {
        val b = JsonObject(
            body(context, section) + mapOf(
                "query" to JsonPrimitive(query),
                "item_id" to JsonPrimitive(itemId),
            )
        )
        val c = wireJson
            .decodeFromString<SettingsCandidates>(verifyUniqueJsonKeys(api.post("/v1/settings/search", b.toString(), token)))
        check(c.schemaVersion, c.requestId, c.context, b, context)
        // Allows at most 200 candidates, each a user or group with a non-blank id.
        if (c.candidates.size > 200 || c.candidates.any { it.type !in setOf("user", "group") || it.id.isBlank() }) {
            throw ContractError()
        }
        return c.candidates
    }
}
