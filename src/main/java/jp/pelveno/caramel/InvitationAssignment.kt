/*
 * Serializable assignment sent inside an invitation request; SerialName maps each Kotlin property
 * to its snake_case JSON key, such as connectionId to connection_id.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvitationAssignment(
    @SerialName("connection_id") val connectionId: String,
    @SerialName("connection_generation") val connectionGeneration: String,
    @SerialName("target_uid") val targetUid: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("access_mode") val accessMode: String
)
