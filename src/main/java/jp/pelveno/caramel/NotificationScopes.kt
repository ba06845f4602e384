package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The reply of /v1/notifications/scopes: the drives the device credential may watch. */
@Serializable data class NotificationScopes(
    @SerialName("schema_version") val schema: Int,
    @SerialName("request_id") val requestId: String,
    val scopes: List<NotificationScope>,
)

@Serializable data class NotificationScope(val context: AccessContext)
