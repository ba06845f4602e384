/*
 * Describes one AI work phase for a session; requestId defaults to id.
 */
package jp.pelveno.caramel

data class AiWorkEvent(
    val id: String, val sessionId: String, val phase: String,
    val visible: Boolean, val requestId: String = id, val notify: Boolean = true,
)
