/*
 * Serializable request with snake_case keys for request and file ids, plus access context and path
 * segments.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionsRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val path: List<String>,
    @SerialName("file_id") val fileId: String,
)
