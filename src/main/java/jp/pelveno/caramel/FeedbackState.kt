/*
 * Feedback form state in vals; constructing without requestId draws a fresh random UUID, whereas
 * copy keeps the existing one.
 */
package jp.pelveno.caramel

import java.util.UUID

data class FeedbackState(
    val opened: Boolean = false,
    val busy: Boolean = false,
    val sender: FeedbackSender? = null,
    val category: String = "inquiry",
    val content: String = "",
    val image: FeedbackImage? = null,
    val requestId: String = UUID.randomUUID().toString(),
    val status: String = "draft",
    val message: String = ""
)
