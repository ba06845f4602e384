/*
 * Serializable batch of notification events with a cursor and three flags; the keys schema_version
 * and request_id bind to schema and requestId.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class NotificationActivity(
    @SerialName("schema_version") val schema: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val events: List<NotificationEvent>,
    val cursor: Long,
    val more: Boolean,
    val enabled: Boolean,
    val reset: Boolean
)
