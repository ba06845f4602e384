/*
 * Serializable result of a sharing change, reading schema_version and request_id from snake_case
 * JSON keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharingChanged(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val changed: Boolean,
)
