/*
 * Invitation state with a default for every field: unopened, not busy, and no connections,
 * invitation or message.
 */
package jp.pelveno.caramel

data class InvitationState(
    val opened: Boolean = false,
    val busy: Boolean = false,
    val connections: List<AdminConnection> = emptyList(),
    val draft: InvitationDraft = InvitationDraft(),
    val invitation: Invitation? = null,
    val message: String? = null
)
