package jp.pelveno.caramel

import kotlinx.serialization.Serializable

/**
 * size is set from png only at construction; copy(png = ...) keeps the old size.
 */
@Serializable
data class AiImage(
    val id: String,
    val name: String,
    @Serializable(with = AiBytesSerializer::class)
    val png: ByteArray,
    val saved: String = "",
    /** Image MIME type; defaults to image/png. */
    val mime: String = "image/png",
    /** Byte length of the PNG; defaults to png.size. */
    val size: Long = png.size.toLong(),
)
