/*
 * Models an invitation read from snake_case keys, checks its fields with checked, and maps its
 * delivery status to a Japanese message for the user.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invitation(
    @SerialName("invitation_id") val invitationId: String,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("delivery_key") val deliveryKey: String,
    @SerialName("delivery_status") val deliveryStatus: String
)

/**
 * Returns the same instance when every field passes, otherwise throws ContractError, so the call
 * can be chained.
 */
internal fun Invitation.checked(): Invitation = apply {
    /**
     * Ids and keys must be 1 to 128 letters, digits, underscores or hyphens; for example "ab_1-x"
     * passes and "a.b" fails.
     */
    val identifier = Regex("[A-Za-z0-9_-]{1,128}")
    if (!identifier.matches(invitationId) ||
        !identifier.matches(deliveryKey) ||
        expiresAt <= 0L ||
        deliveryStatus !in setOf("pending", "sending", "sent", "failed", "unknown", "cancelled")
    ) throw ContractError()
}

/**
 * Any status not matched here, including "pending", gets the not-yet-sent message.
 */
internal fun Invitation.deliveryMessage(): String =
    when (deliveryStatus) {
        "sent" -> "登録しました。案内メールの送信を受け付けました。"
        "sending" -> "登録済みです。案内メールを送信中です。少し待ってから確認してください。"
        "failed" -> "登録済みですが、メールを送信できませんでした。送信設定を確認して再送してください。"
        "unknown" -> "登録済みですが、メールの送信結果を確認できません。受信を確認し、届かない場合は再送してください。"
        "cancelled" -> "利用登録の状態が変わりました。登録内容を確認してください。"
        else -> "登録済みです。メールは未送信です。送信設定を確認して再送してください。"
    }
