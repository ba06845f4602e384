/*
 * Part of the stand-in for the Caramel API server (see CaramelStubServer): the drive settings
 * routes /v1/settings, /v1/settings/change and /v1/settings/search. Each section keeps its fields,
 * records and details (per user for 個人情報, security and 自分の通知, shared otherwise); a read
 * carries a snapshot of them and a change sent with an older one answers settings_changed. The
 * Xdrive account behind each user has the password "xdrive-pass" until it is changed; two-factor
 * codes are real TOTP codes (RFC 6238) of the secret handed out, backup codes are made at random.
 */
package jp.pelveno.caramel.stubs

import java.nio.ByteBuffer
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubSettings(private val server: CaramelStubServer) {
    class Field(val key: String, val label: String, var value: String, val kind: String, val choices: List<String> = emptyList())

    class Store(val fields: List<Field>) {
        val records = mutableListOf<MutableMap<String, String>>()
        val details = linkedMapOf<String, String>()
        fun snapshot() = sha256(fields.joinToString { "${it.key}=${it.value}" } + records + details)
    }

    private val stores = linkedMapOf<String, Store>()
    val passwords = linkedMapOf<String, String>()
    val pendingTotp = linkedMapOf<String, String>()
    private val totpSecrets = linkedMapOf<String, String>()
    val images = linkedMapOf<String, ByteArray>()
    private var counter = 0

    fun reset() {
        stores.clear(); passwords.clear(); pendingTotp.clear(); totpSecrets.clear(); images.clear()
    }

    private fun personal(section: String) = section in setOf("profile", "security", "activity")

    fun store(user: StubUser, section: String): Store = stores.getOrPut(if (personal(section)) "${user.accountId}:$section" else section) {
        Store(when (section) {
            "profile" -> listOf(Field("displayname", "表示名", user.displayName, "text"), Field("language", "言語", "ja", "text", listOf("ja", "en")))
            "activity", "activity_defaults" -> listOf(
                Field("notify_shared", "共有されたときに通知", "1", "toggle"),
                Field("batch", "まとめて通知する間隔", "daily", "frequency", listOf("hourly", "daily", "weekly")),
            )
            "sharing" -> listOf(
                Field("allow_links", "共有リンクを許可", "1", "toggle"),
                Field("link_expire_days", "共有リンクの既定の期限（日）", "30", "number"),
                Field("default_permissions", "既定の権限", "31", "permissions"),
                Field("exclude_groups", "共有できないグループ", "[]", "groups"),
            )
            "password_policy" -> listOf(Field("min_length", "最小の長さ", "10", "number"), Field("require_numbers", "数字を含める", "1", "toggle"))
            "theme" -> listOf(Field("name", "名前", "Caramel", "text"), Field("color", "色", "#8a5a2b", "color"), Field("slogan", "標語", "", "multiline"))
            "impersonate" -> listOf(Field("allowed_groups", "代理ログインできるグループ", "[]", "groups"))
            else -> emptyList()
        }).also { if (section == "security") it.details.putAll(mapOf("totp_state" to "0", "backup_total" to "0", "backup_used" to "0")) }
    }

    private fun valid(field: Field, value: String) = when (field.kind) {
        "toggle" -> value in setOf("0", "1")
        "number" -> value.toIntOrNull()?.let { it in (if (field.key == "min_length") 8 else 0)..3650 } == true
        "color" -> value.matches(Regex("#[0-9a-fA-F]{6}"))
        "permissions" -> value.toIntOrNull() in 0..31
        "groups" -> runCatching { JSONArray(value).let { array -> (0 until array.length()).all { array.getString(it) in server.groups } } }.getOrDefault(false)
        else -> (field.choices.isEmpty() || value in field.choices) && value.length <= 1000
    }

    private fun rejected(): Nothing = throw StubFailure(400, "settings_rejected")

    private fun change(user: StubUser, section: String, store: Store, json: JSONObject): JSONObject {
        val values = json.getJSONObject("values").let { v -> v.keySet().associateWith { v.getString(it) } }
        val secrets = json.getJSONObject("secrets").let { v -> v.keySet().associateWith { v.getString(it) } }
        val item = json.getString("item_id")
        val record = store.records.firstOrNull { it["id"] == item }
        fun record() = record ?: throw StubFailure(409, "settings_changed")
        fun password() {
            if (secrets["current_password"] != passwords.getOrPut(user.accountId) { "xdrive-pass" }) throw StubFailure(403, "access_denied")
        }
        val reply = JSONObject()
        when (val action = json.getString("action")) {
            "save" -> if (section == "tags" || section == "groupfolders") {
                val name = values["name"].orEmpty()
                if (name.isBlank() || store.records.any { it["id"] != item && it["name"] == name }) rejected()
                if (section == "tags") {
                    if (values["level"] !in setOf("public", "restricted", "invisible")) rejected()
                    record()["level"] = values.getValue("level")
                } else {
                    if ((values["quota"]?.toLongOrNull() ?: -2) < -1 || values["acl"] !in setOf("0", "1")) rejected()
                    record()["quota"] = values.getValue("quota"); record()["acl"] = values.getValue("acl")
                }
                record()["name"] = name
            } else {
                if (values.isEmpty()) rejected()
                values.forEach { (key, value) -> if (!valid(store.fields.firstOrNull { it.key == key } ?: rejected(), value)) rejected() }
                values.forEach { (key, value) -> store.fields.first { it.key == key }.value = value }
                if (section == "profile") values["displayname"]?.let { user.displayName = it }
            }
            "create" -> {
                val name = values["name"].orEmpty()
                if (name.isBlank() || store.records.any { it["name"] == name }) rejected()
                store.records += if (section == "tags") {
                    if (values["level"] !in setOf("public", "restricted", "invisible")) rejected()
                    linkedMapOf("id" to "tag-${++counter}", "name" to name, "level" to values.getValue("level"))
                } else {
                    linkedMapOf("id" to "gf-${++counter}", "name" to name, "quota" to "-1", "acl" to "0", "size" to "0", "groups" to "{}", "manage" to "[]")
                }
            }
            "delete" -> if (values["confirm_name"] != record()["name"]) rejected() else store.records.remove(record())
            "group_add", "group_set", "group_remove" -> {
                val groups = JSONObject(record().getValue("groups"))
                val group = values["group"].orEmpty()
                if (group !in server.groups || (action != "group_add") != groups.has(group)) rejected()
                when (action) {
                    "group_add" -> groups.put(group, 31)
                    "group_set" -> groups.put(group, values["permissions"]?.toIntOrNull()?.takeIf { it in 0..31 } ?: rejected())
                    else -> groups.remove(group)
                }
                record()["groups"] = groups.toString()
            }
            "manager_set" -> {
                val type = values["type"].orEmpty()
                val id = values["id"].orEmpty()
                if (server.principal(type, id) == null) rejected()
                val managers = JSONArray(record().getValue("manage")).let { a -> (0 until a.length()).map(a::getJSONObject) }
                    .filterNot { it.getString("type") == type && it.getString("id") == id }
                record()["manage"] = JSONArray(managers + listOfNotNull(JSONObject().put("type", type).put("id", id).takeIf { values["enabled"] == "1" })).toString()
            }
            "image_upload", "image_reset" -> {
                val key = values["key"].orEmpty()
                if (key !in (if (section == "profile") setOf("avatar") else setOf("logo", "background", "logoheader", "favicon"))) rejected()
                if (action == "image_reset") {
                    images.remove(key); store.details.remove("image_$key")
                } else {
                    val png = runCatching { Base64.getDecoder().decode(values["image"]) }.getOrNull() ?: rejected()
                    if (png.size > 3 * 1024 * 1024 || !png.take(8).toByteArray().contentEquals(StubContent.PNG_SIGNATURE)) rejected()
                    images[key] = png; store.details["image_$key"] = sha256(String(png, Charsets.ISO_8859_1))
                }
            }
            "password" -> {
                password()
                val next = secrets["new_password"].orEmpty()
                if (next.length < 10) rejected()
                passwords[user.accountId] = next
            }
            "totp_begin" -> {
                password()
                val secret = base32(ByteArray(20).also { java.security.SecureRandom().nextBytes(it) })
                pendingTotp[user.accountId] = secret
                reply.put("totp_secret", secret)
            }
            "totp_enable" -> {
                password()
                val secret = pendingTotp[user.accountId] ?: rejected()
                if ((-1..1).none { totp(secret, Instant.now().epochSecond + it * 30) == secrets["code"] }) rejected()
                totpSecrets[user.accountId] = pendingTotp.remove(user.accountId)!!
                store.details["totp_state"] = "2"
            }
            "totp_disable" -> {
                password()
                totpSecrets.remove(user.accountId)
                store.details["totp_state"] = "0"
            }
            "backup_codes" -> {
                password()
                val codes = List(10) { randomToken(6).uppercase().replace(Regex("[^A-Z0-9]"), "7").take(8) }
                store.details["backup_total"] = codes.size.toString()
                store.details["backup_used"] = "0"
                reply.put("backup_codes", codes.joinToString("\n"))
            }
            else -> throw StubFailure(400, "invalid_input")
        }
        return reply
    }

    init {
        server.route("/v1/settings") { request ->
            val user = server.signedIn(request)
            val (_, writable) = server.drive(request)
            val section = request.json.getString("section")
            val store = store(user, section)
            val admin = user.role == "admin"
            server.reply(request).put("section", section).put("target_uid", user.email).put("is_admin", admin)
                .put("writable", writable && (admin || personal(section))).put("security_ready", true).put("snapshot", store.snapshot())
                .put("fields", JSONArray(store.fields.map {
                    JSONObject().put("key", it.key).put("label", it.label).put("value", it.value).put("kind", it.kind)
                        .put("choices", JSONArray(it.choices)).put("editable", true).put("help", "")
                }))
                .put("records", JSONArray(store.records.map(::JSONObject))).put("details", JSONObject(store.details as Map<*, *>))
        }
        server.route("/v1/settings/change") { request ->
            val user = server.signedIn(request)
            server.writable(request)
            val section = request.json.getString("section")
            if (user.role != "admin" && !personal(section)) throw StubFailure(403, "access_denied")
            val store = store(user, section)
            if (request.json.getString("snapshot") != store.snapshot()) throw StubFailure(409, "settings_changed")
            val secrets = change(user, section, store, request.json)
            server.audit(user, "settings.${request.json.getString("action")}", "succeeded", section, request.json.getString("item_id"))
            server.reply(request).put("changed", true).put("secrets", secrets)
        }
        server.route("/v1/settings/search") { request ->
            server.signedIn(request)
            server.drive(request)
            server.reply(request).put("candidates", server.candidates(request.json.getString("query").trim()))
        }
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /**
         * Unlike RFC 4648 base32, this writes no '=' padding and zero-fills the last five-bit
         * group; for the 20-byte secrets made by totp_begin the 160 bits split into exactly 32
         * groups, so the result is the same as the standard encoding.
         */
        fun base32(bytes: ByteArray): String {
            val bits = bytes.joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }
            return bits.chunked(5).joinToString("") { ALPHABET[it.padEnd(5, '0').toInt(2)].toString() }
        }

        /** The six-digit code an authenticator app shows for the secret at the time (RFC 6238, SHA-1, 30 s). */
        fun totp(secret: String, epochSecond: Long = Instant.now().epochSecond): String {
            val bits = secret.map { ALPHABET.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
            val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(epochSecond / 30).array())
            val offset = hash.last().toInt() and 0x0F
            val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7FFFFFFF
            return (value % 1_000_000).toString().padStart(6, '0')
        }
    }
}
