/*
 * A kotlinx.serialization serializer that turns a ByteArray into one java.util.Base64 string and
 * reads it back the same way.
 */
package jp.pelveno.caramel

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes bytes as a base64 string instead of a JSON int array. */
object AiBytesSerializer : KSerializer<ByteArray> {
  /**
   * Declaring the descriptor as a primitive STRING lets formats treat the value as a single string
   * field.
   */
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AiBytes", PrimitiveKind.STRING)

  /**
   * The basic encoder pads its output and adds no line breaks; for example, one byte becomes two
   * characters plus "==".
   */
  override fun serialize(encoder: Encoder, value: ByteArray) =
    encoder.encodeString(Base64.getEncoder().encodeToString(value))

  /**
   * The basic decoder throws IllegalArgumentException on input outside its alphabet, such as the
   * URL-safe '-' or '_'.
   */
  override fun deserialize(decoder: Decoder): ByteArray = Base64.getDecoder().decode(decoder.decodeString())
}
