/*
 * Serializable message carrying share candidates for one access context, tagged with a request id
 * and a schema version.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SettingsCandidates(
    @SerialName("schema_version") val schemaVersion: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val candidates: List<ShareCandidate>,
)
