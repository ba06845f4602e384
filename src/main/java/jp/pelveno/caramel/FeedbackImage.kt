/*
 * Holds an attached image's file name, MIME type and raw bytes.
 */
package jp.pelveno.caramel

data class FeedbackImage(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
)
