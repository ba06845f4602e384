/*
 * Helpers that check data going to and coming from the AI runtime: they detect a reference image's
 * type from its leading bytes, test a folder's JSON for a file-creation permission, pull https
 * links out of text, and check a generated PNG's header before it is used.
 */
package jp.pelveno.caramel

import java.net.URI
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

fun aiReferenceImage(name: String, bytes: ByteArray): AiReferenceImage {
    // The lower bound of 12 bytes lets the WebP test read bytes 8 to 11 without going out of
    // range, and the upper bound is 16 MiB (16 × 1024 × 1024).
    require(bytes.size in 12..16_777_216)
    val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    // The branches are tried in order and the first match wins, so a file matching no signature
    // fails with a user-facing error.
    val mime = when {
        bytes.take(8) == png.toList() -> "image/png"
        bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
        String(bytes, 0, 6, Charsets.US_ASCII) in setOf("GIF87a", "GIF89a") -> "image/gif"
        // A WebP file is a RIFF container whose form type, at offset 8, is "WEBP".
        String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        else -> error("参照画像はPNG・JPEG・GIF・WebPを指定してください。")
    }
    return AiReferenceImage(name, mime, bytes)
}

/**
 * Returns true only when one capability entry has all three values exactly. A missing capabilities
 * array, or no matching entry, gives false.
 */
fun aiFolderWritable(folder: JsonObject): Boolean =
    folder["capabilities"]?.jsonArray?.any {
        val capability = it.jsonObject
        capability["operation"] == JsonPrimitive("create_file") &&
            capability["permitted"] == JsonPrimitive(true) &&
            capability["supported"] == JsonPrimitive(true)
    } == true

/**
 * A link ends at whitespace, angle brackets, square brackets or ASCII and full-width parentheses.
 * Trailing punctuation is then trimmed, and links that fail to parse, lack a host or carry user
 * info are dropped. At most ten distinct links are kept, in the order they first appear.
 */
fun aiSourceUrls(text: String): List<String> = Regex("""https://[^\s<>\[\]（）()]+""")
    .findAll(text)
    .map { it.value.trimEnd('.', ',', '。', '、') }
    .filter { runCatching { val uri = URI(it); uri.scheme == "https" && uri.host != null && uri.userInfo == null }.getOrDefault(false) }
    .distinct()
    .take(10)
    .toList()

/** Validates without decoding full pixels. */
fun checkedAiPng(bytes: ByteArray): ByteArray {
    require(bytes.size in 33..16_777_216 && bytes.take(8) == listOf<Byte>(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) { "生成画像が有効なPNGではありません。" }
    // Width and height follow the IHDR chunk type.
    val buf = java.nio.ByteBuffer.wrap(bytes)
    // The 8-byte signature, 4-byte length and 4-byte "IHDR" type come first, so width sits at
    // offset 16 and height at offset 20. Both are read big-endian, which is ByteBuffer's default.
    val width = buf.getInt(16)
    val height = buf.getInt(20)
    // The product is taken as a Long so it cannot overflow an Int. For example, 8000 × 5000 gives
    // exactly 40,000,000 and passes.
    require(String(bytes, 12, 4, Charsets.US_ASCII) == "IHDR" && width > 0 && height > 0 && width.toLong() * height <= 40_000_000L) { "生成画像の寸法を確認できません。" }
    return bytes
}
