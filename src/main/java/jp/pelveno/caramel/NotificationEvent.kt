/*
 * Serializable activity event, mapping the JSON field occurred_at to occurredAt.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationEvent(
    val id: Long,
    val kind: String,
    val name: String,
    @SerialName("occurred_at") val occurredAt: String,
)
