/*
 * Result record pairing a trash entry with its processing status and reason.
 */
package jp.pelveno.caramel

data class TrashResult(
    val entry: TrashEntry,
    val status: TrashResultStatus = TrashResultStatus.WAITING,
    val reason: String = "",
)
