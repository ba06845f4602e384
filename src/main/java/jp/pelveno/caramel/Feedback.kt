/*
 * Reads an image stream into memory under a byte cap, then checks its name and size and wraps it
 * with the MIME type from aiReferenceImage.
 */
package jp.pelveno.caramel

import java.io.ByteArrayOutputStream
import java.io.InputStream

const val FEEDBACK_IMAGE_LIMIT = 512000

val FEEDBACK_CATEGORIES = linkedMapOf(
    "inquiry" to "お問い合わせ",
    "bug" to "不具合の報告",
    "feature" to "機能の希望"
)

fun readFeedbackBytes(input: InputStream): ByteArray = input.use { stream ->
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        // Checked before each write, so exactly FEEDBACK_IMAGE_LIMIT bytes passes; one byte more
        // throws.
        require(output.size() + read <= FEEDBACK_IMAGE_LIMIT) { "画像は500KB以内にしてください。" }
        output.write(buffer, 0, read)
    }
    output.toByteArray()
}

fun feedbackImage(name: String, bytes: ByteArray): FeedbackImage {
    // Rejects blank names, names over 255 chars, and control characters.
    require(name.isNotBlank() && name.length <= 255 && name.all { it.code > 31 && it.code != 127 }) { "画像の名前を確認してください。" }
    require(bytes.size in 13..FEEDBACK_IMAGE_LIMIT) { "画像は500KB以内にしてください。" }
    val reference = aiReferenceImage(name, bytes)
    return FeedbackImage(name, reference.mime, bytes)
}
