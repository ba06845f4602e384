/*
 * Holds the invitation form values and decides whether they make a complete request, including an
 * optional immediate assignment to one connection.
 */
package jp.pelveno.caramel

/** Form values, without the authenticated admin's own account identity. */
data class InvitationDraft(
    val email: String = "",
    val role: String = "user",
    val assignNow: Boolean = true,
    val connectionId: String = "",
    val targetUid: String = "",
    val displayName: String = "",
    val accessMode: String = "read",
) {
    /**
     * Falls back to the first connection when connectionId matches none, so an empty id with
     * connections A and B picks A. Returns null when there are no connections, targetUid is blank
     * or the mode is neither read nor write.
     */
    fun assignment(connections: List<AdminConnection>): InvitationAssignment? {
        val connection = connections.firstOrNull { it.connectionId == connectionId }
            ?: connections.firstOrNull() ?: return null
        if (targetUid.isBlank() || accessMode !in setOf("read", "write")) return null
        return InvitationAssignment(
            connectionId = connection.connectionId,
            connectionGeneration = connection.connectionGeneration,
            targetUid = targetUid.trim(),
            displayName = displayName.trim().ifBlank { targetUid.trim() },
            accessMode = accessMode,
        )
    }

    fun canSubmit(connections: List<AdminConnection>): Boolean =
        '@' in email && '.' in email && role in setOf("user", "admin") && (!assignNow || assignment(connections) != null)
}
