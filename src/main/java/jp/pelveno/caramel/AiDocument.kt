package jp.pelveno.caramel

/**
 * A document's raw bytes together with its file extension and MIME type.
 */
data class AiDocument(val bytes: ByteArray, val extension: String, val mime: String)
