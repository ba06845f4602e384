/*
 * Builds the confirmation text shown before an admin change to a user, after checking that the
 * user record in response still matches what the request body expected. The role branch and the
 * lifecycle branch each return an AiAdminConfirmation holding a title, a message and a button
 * label. Any mismatch or unknown value throws IllegalStateException through error.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

val AI_USER_CHANGES = setOf("set_user_role", "user_lifecycle")

fun aiUserConfirmation(
    start: AiSnapshot,
    name: String,
    body: JsonObject,
    response: JsonObject
): AiAdminConfirmation {
    fun text(key: String) = body.getValue(key).jsonPrimitive.content
    fun personText(item: JsonObject, key: String) = item.getValue(key).jsonPrimitive.content
    val item = response.getValue("item").jsonObject
    // Email is compared ignoring case, while target id and role must match exactly; otherwise the
    // record has changed since the request was made.
    if (!personText(item, "email").equals(text("email"), true) ||
        personText(item, "role_target_id") != text("target_id") ||
        personText(item, "role") != text("expected_role")
    ) error("user_changed")
    val role = when (personText(item, "role")) {
        "admin" -> "管理者"
        "user" -> "利用者"
        else -> error("user_changed")
    }
    val status = personText(item, "status")
    val display = personText(item, "display_name").ifBlank { "（名前の登録なし）" }
    // True when the affected user is the account in the start snapshot, which adds the
    // self-warnings below.
    val same = item["account_id"] == JsonPrimitive(start.account)
    val who = "名前：${display}\nメール：${personText(item, "email")}"
    if (name == "set_user_role") {
        val next = when (text("role")) {
            "admin" -> "管理者"
            "user" -> "利用者"
            else -> error("invalid_input")
        }
        // Asking for the role the user already has, such as admin to admin, is rejected.
        if (next == role) error("role_changed")
        return AiAdminConfirmation(
            "役割を変更しますか？",
            "$who\n\n現在：$role\n変更後：$next" + if (same && next == "利用者")
                "\n\nあなたの管理者の操作が使えなくなります。" else "",
            "変更する"
        )
    }
    // user_lifecycle
    if (name != "user_lifecycle" ||
        personText(item, "lifecycle_version") != text("expected_version") ||
        status != text("expected_status")
    ) error("user_changed")
    val state = when (status) {
        "registered" -> "利用中"
        "pending" -> "本人確認待ち"
        "disabled" -> "利用停止中"
        else -> error("user_changed")
    }
    val action = text("action")
    // Only delete, disable and enable pass. Disable needs status registered and enable needs
    // disabled, while delete is accepted from any of the three statuses.
    if (action !in setOf("delete") && action !in listOf("disable", "enable") ||
        action == "disable" && status != "registered" ||
        action == "enable" && status != "disabled"
    ) error("user_changed")
    val (title, button, tail) = when (action) {
        "disable" -> Triple(
            "利用を停止しますか？",
            "停止する",
            "Caramelにログインできなくなります。ドライブの割当は残ります。"
        )
        "enable" -> Triple(
            "利用を再開しますか？",
            "再開する",
            "Caramelを再び使えるようにします。本人はログインし直してください。"
        )
        "delete" -> Triple(
            "登録を削除しますか？",
            "削除する",
            "Caramelの登録とドライブの割当を削除します。Xdriveの利用者とファイルは残ります。"
        )
        else -> error("invalid_input")
    }
    // Disabling or deleting your own account appends the logout notice; enabling never does.
    return AiAdminConfirmation(
        title,
        "$who\n\n現在：$role・$state\n\n$tail" +
            if (same && action != "enable") "\n\nあなたはログアウトします。" else "",
        button
    )
}
