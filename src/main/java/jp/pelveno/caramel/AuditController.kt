/*
 * Reads the system audit log for the current owner through the injected request function, running
 * each call on one background daemon thread and handing results back through the ui callback.
 * Every result becomes a new AuditState, stored and passed to changed. An epoch counter rises with
 * each request, dismiss and reset, and a response is applied only if its epoch is still current
 * and the owner is unchanged. synchronize must run first, because requests do nothing until person
 * is set.
 */
package jp.pelveno.caramel

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** システム管理者の監査ログ読み取り。所有者切替と世代管理で古い応答を捨てる。 */
class AuditController(
    private val owner: () -> AuditOwner?,
    private val request: (AuditOwner, String, JsonObject) -> JsonObject,
    private val ui: (() -> Unit) -> Unit,
    private val changed: (AuditState) -> Unit,
) : AutoCloseable {
    /**
     * A single thread means requests run one after another, never concurrently.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "caramel-audit").apply { isDaemon = true } }
    var state = AuditState(); private set
    /**
     * epoch is captured per request and compared in the callback; job is kept so a newer request
     * or reset can interrupt it.
     */
    private var person: AuditOwner? = null; private var epoch = 0L; private var job: Future<*>? = null

    private fun publish(value: AuditState) { state = value; changed(value) }

    /**
     * A changed owner, or force, resets everything before the access call; a missing enabled flag
     * counts as disabled.
     */
    fun synchronize(force: Boolean = false) { val current = owner(); if (force || current != person) { reset(); person = current; if (current != null) run("access", JsonObject(emptyMap())) { val enabled = it["enabled"]?.jsonPrimitive?.boolean ?: false; publish(state.copy(enabled = enabled, actions = (it["actions"] as? JsonArray)?.map { item -> item.jsonPrimitive.content } ?: emptyList(), busy = false)) } } }

    fun open() { if (state.enabled && !state.busy) { publish(state.copy(opened = true)); apply() } }
    fun dismiss() { epoch += 1; job?.cancel(true); publish(state.copy(busy = false, opened = false, rows = emptyList(), cursor = null, detail = null, message = "")) }
    /**
     * Unknown keys and values over 255 characters are silently ignored, and editing does not
     * reload.
     */
    fun edit(key: String, value: String) { if (!state.busy && key in AUDIT_FIELDS && value.length <= 255) publish(state.copy(filters = state.filters + (key to value))) }
    fun resetFilters() { if (!state.busy) { publish(state.copy(filters = emptyMap())); apply() } }
    fun detail(row: JsonObject?) { publish(state.copy(detail = row)) }

    // 日付キーはローカル日時として解釈し、ISO-8601 の時刻に変換して送る
    private fun payload(values: Map<String, String>, cursor: String? = null): JsonObject = buildJsonObject {
        // Blank values are dropped. A space becomes T so that the form "year-month-day
        // hour:minute" parses, and it is then converted from the system zone to a UTC instant. An
        // invalid date throws, which apply and export catch.
        values.filterValues { it.isNotBlank() }.forEach { (key, value) -> put(key, if (key in setOf("start_date", "end_date")) LocalDateTime.parse(value.trim().replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toString() else value.trim()) }
        cursor?.let { put("cursor", it) }
    }

    /**
     * Filters are copied into applied here, so later pages and export use what was loaded, not
     * unsaved edits.
     */
    fun apply() { if (!state.enabled || state.busy) return; runCatching { payload(state.filters) }.onSuccess { body -> publish(state.copy(applied = state.filters, rows = emptyList(), cursor = null, detail = null)); load(body, false) }.onFailure {
        publish(state.copy(message = "日時は 年-月-日T時:分 の形式で入力してください。"))
    } }

    /**
     * applied already parsed once in apply, so the call is not wrapped.
     */
    fun more() { if (!state.busy && state.cursor != null) load(payload(state.applied, state.cursor), true) }

    private fun load(body: JsonObject, append: Boolean) { run("list", body) {
        val items = it.getValue("items").jsonArray.map { row -> row.jsonObject }
        val nextCursor = it["next_cursor"]?.jsonPrimitive?.contentOrNull
        // An empty page with a further cursor gets a hint instead of an empty list message.
        publish(state.copy(busy = false, rows = if (append) state.rows + items else items, cursor = nextCursor,
            message = if (items.isEmpty() && nextCursor != null) "この範囲に一致する記録はありません。続きを読み込めます。" else ""))
    } }

    /**
     * The owner is captured now, so save receives the owner the export was made for.
     */
    fun export(save: (AuditOwner, String, String) -> Unit) { if (!state.enabled || state.busy) return; val current = person ?: return
        runCatching { payload(state.applied) }.onSuccess { body -> run("export", body) {
            val truncated = it["truncated"]?.jsonPrimitive?.boolean == true
            publish(state.copy(busy = false, message = if (truncated) "CSVは上限まで出力しました。期間を絞って残りを出力してください。" else "CSVを取得しました。保存先を選んでください。"))
            save(current, it.auditText("filename"), it.auditText("csv"))
        } } }

    /**
     * Both the stored person and the live owner must match.
     */
    fun owns(value: AuditOwner) = value == person && value == owner()
    fun notice(text: String) = publish(state.copy(message = text))
    /**
     * If the owner changed since synchronize, state is cleared instead of sending.
     */
    private fun run(route: String, body: JsonObject, success: (JsonObject) -> Unit) { val current = person ?: return; if (current != owner()) { reset(); return }
        epoch += 1; val active = epoch; publish(state.copy(busy = true, message = ""))
        // Results from an older epoch or another owner are dropped, including errors.
        job = worker.submit { try { val response = request(current, "/v1/system/audit/$route", body); ui { if (active == epoch && owns(current)) success(response) } } catch (exception: Exception) { ui { if (active == epoch && owns(current)) publish(state.copy(busy = false, message = "監査ログを取得できませんでした。通信と権限を確認して、もう一度お試しください。")) } } } }
    fun reset() { epoch += 1; job?.cancel(true); person = null; publish(AuditState()) }
    override fun close() { reset(); worker.shutdownNow() }
}
