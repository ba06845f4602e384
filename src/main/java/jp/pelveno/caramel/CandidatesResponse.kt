/*
 * Models a JSON reply that lists share candidates for one file, along with its path, access
 * context, request id and schema version.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every key is present; snake_case keys map
 * through SerialName.
 */
@Serializable
data class CandidatesResponse(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("file_id") val fileId: String,
    val path: List<String>,
    val candidates: List<ShareCandidate>,
)
