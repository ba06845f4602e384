/*
 * Serializable invitation payload: an email, a role defaulting to "user", and an optional
 * assignment.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class InvitationRequest(
    val email: String,
    val role: String = "user",
    val assignment: InvitationAssignment? = null
)
