/*
 * Holds one settings page as a kotlinx-serializable value, mapping four snake_case JSON keys onto
 * camelCase properties.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing, and properties without
 * SerialName use their own names as JSON keys.
 */
@Serializable
data class DriveSettingsPage(
    @SerialName("schema_version")
    val schemaVersion: Int,
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    val section: String,
    @SerialName("target_uid")
    val targetUid: String,
    @SerialName("is_admin")
    val isAdmin: Boolean,
    val writable: Boolean,
    @SerialName("security_ready")
    val securityReady: Boolean,
    val snapshot: String,
    val fields: List<SettingField>,
    val records: List<Map<String, String>>,
    val details: Map<String, String>,
)
