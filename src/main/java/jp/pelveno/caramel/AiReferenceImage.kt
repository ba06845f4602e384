package jp.pelveno.caramel

/** An image handed to the model; [mime] is checked from the bytes by aiReferenceImage. */
data class AiReferenceImage(val name: String, val mime: String, val bytes: ByteArray)
