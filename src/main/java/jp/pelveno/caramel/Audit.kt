/*
 * Formats audit rows held as JSON objects into display text: auditText and auditPart read a key
 * leniently, yielding empty text or an empty object when it is missing or of another kind, and
 * each formatter builds on them with fallbacks.
 */
package jp.pelveno.caramel

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

val auditJson = Json { prettyPrint = true }

/**
 * A linked map, so iterating it yields the keys in the order listed.
 */
val AUDIT_FIELDS =
    linkedMapOf(
        "action" to "操作",
        "severity" to "重要度",
        "source" to "操作元",
        "actor_uid" to "実行者ID・メール",
        "target_id" to "対象ID",
        "scope_id" to "割当ID",
        "start_date" to "開始日時",
        "end_date" to "終了日時",
        "query" to "検索"
    )

fun JsonObject.auditText(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

fun JsonObject.auditPart(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

fun auditTime(row: JsonObject): String = runCatching {
    // Timestamp is epoch milliseconds as text; blank or non-numeric values make toLong throw,
    // which yields the dash.
    Instant
        .ofEpochMilli(row.auditText("timestamp").toLong())
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"))
}.getOrDefault("—")

fun auditActor(row: JsonObject): String = row.auditPart("actor").run {
    // Tries email, then display_name, then uid; ifBlank also skips whitespace-only values.
    auditText("email").ifBlank { auditText("display_name") }
        .ifBlank { auditText("uid").ifBlank { "本人不明" } }
}

fun auditTarget(row: JsonObject): String = row.auditPart("target").run { auditText("title").ifBlank { auditText("id").ifBlank { "—" } } }

fun auditSeverity(row: JsonObject): String = when (row.auditText("severity")) {
    "critical" -> "重大"
    "warn" -> "警告"
    else -> "情報"
}

fun auditResult(row: JsonObject): String = when (row.auditText("result")) {
    "succeeded" -> "成功"
    "failed" -> "失敗"
    else -> "結果不明"
}
