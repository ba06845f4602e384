/*
 * Sends invitation requests through the shared CaramelApi with the caller's token, decodes each
 * JSON reply with wireJson and runs returned invitations through checked(). invite takes the list
 * from connections, since the draft is checked and its assignment built against it.
 */
package jp.pelveno.caramel

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class InvitationApi(private val api: CaramelApi) {

    fun connections(token: String): List<AdminConnection> {
        val payload = wireJson.decodeFromString<AdminConnections>(api.get("/v1/admin/connections", token))
        // At most 20 connections, unique ids, and well-formed id and generation values.
        if (!(
            payload.items.size <= 20 &&
                payload.items.map(AdminConnection::connectionId).toSet().size == payload.items.size &&
                payload.items.all {
                    // Each id and generation must be 1 to 128 letters, digits, underscores or
                    // hyphens.
                    it.connectionId.matches(Regex("[A-Za-z0-9_-]{1,128}")) &&
                        it.connectionGeneration.matches(Regex("[A-Za-z0-9_-]{1,128}"))
                }
            )
        ) {
            throw ContractError()
        }
        return payload.items
    }

    fun invite(draft: InvitationDraft, connections: List<AdminConnection>, token: String): Invitation {
        // Throws IllegalArgumentException before any request if the draft cannot be submitted with
        // these connections.
        require(draft.canSubmit(connections))
        val assignment = if (draft.assignNow) draft.assignment(connections) else null
        val payload = wireJson.decodeFromString<Invitation>(
            api.post(
                "/v1/invitations",
                wireJson.encodeToString(InvitationRequest(draft.email.trim(), draft.role, assignment)),
                token
            )
        )
        return payload.checked()
    }

    fun existing(email: String, token: String): Invitation = wireJson.decodeFromString<Invitation>(
        api.post("/v1/admin/invitations/lookup", wireJson.encodeToString(mapOf("email" to email.trim())), token)
    ).checked()

    fun resend(id: String, token: String): Invitation {
        // The id is placed in the URL path, so it must match the id pattern used in connections.
        require(id.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        return wireJson.decodeFromString<Invitation>(
            api.post("/v1/invitations/$id/resend", "{}", token)
        ).checked()
    }
}
