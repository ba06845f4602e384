/*
 * Serializable search result naming a user or group, reading displayName from display_name.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareCandidate(val type: String, val id: String, @SerialName("display_name") val displayName: String)
