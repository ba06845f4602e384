/*
 * Lightweight session list entry, holding only id, title and update time.
 */
package jp.pelveno.caramel

data class AiSessionSummary(
    val id: String,
    val title: String,
    val updatedAt: Long
)
