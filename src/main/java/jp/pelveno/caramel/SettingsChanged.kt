/*
 * Serializable message saying whether settings changed; two of its JSON keys use snake_case names.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted secrets decode to an empty map.
 */
@Serializable
data class SettingsChanged(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val changed: Boolean,
    val secrets: Map<String, String> = emptyMap(),
)
