package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case wire keys onto these camelCase properties.
 */
@Serializable
data class Invitation(
    @SerialName("invitation_id") val invitationId: String,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("delivery_key") val deliveryKey: String,
    @SerialName("delivery_status") val deliveryStatus: String
)
