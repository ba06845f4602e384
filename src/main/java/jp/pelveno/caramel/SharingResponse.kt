/*
 * Holds one file's decoded sharing details: access context, path, snapshot, share permission and
 * current shares.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys onto these properties; the other properties use their
 * own names as keys.
 */
@Serializable
data class SharingResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("file_id") val fileId: String,
    val path: List<String>,
    val snapshot: String,
    @SerialName("can_share") val canShare: Boolean,
    val shares: List<DriveShare>,
)
