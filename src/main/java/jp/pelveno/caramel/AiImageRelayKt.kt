/*
 * Writes and parses the relay request's binary layout with big-endian Data streams. The layout is
 * a length-prefixed UTF-8 prompt, a reference count, then each reference's name, byte length and
 * bytes. readImageRelayRequest reverses imageRelayRequest and applies its own limits while
 * reading.
 */
package jp.pelveno.caramel

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Limits: a non-blank prompt of at most 16,000 chars, at most 8 references, and 16 MiB of
 * reference bytes in total.
 */
fun imageRelayRequest(prompt: String, references: List<AiReferenceImage>): ByteArray {
    require(
        prompt.isNotBlank() &&
            prompt.length <= 16_000 &&
            references.size <= 8 &&
            references.sumOf { it.bytes.size } <= 16 * 1024 * 1024,
    )
    return ByteArrayOutputStream().also { output ->
        DataOutputStream(output).use { stream ->
            val promptBytes = prompt.toByteArray(Charsets.UTF_8)
            stream.writeInt(promptBytes.size)
            stream.write(promptBytes)
            stream.writeInt(references.size)
            references.forEach { reference ->
                stream.writeUTF(reference.name.take(200))
                stream.writeInt(reference.bytes.size)
                stream.write(reference.bytes)
            }
        }
    }.toByteArray()
}

fun readImageRelayRequest(bytes: ByteArray): Pair<String, List<AiReferenceImage>> =
    DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
        val promptSize = stream.readInt()
        // The size is bounded before allocating, so a bad length can't force a huge array.
        require(promptSize in 1..64_000)
        val promptBytes = ByteArray(promptSize)
        stream.readFully(promptBytes)
        val prompt = promptBytes.toString(Charsets.UTF_8)
        require(prompt.isNotBlank() && prompt.length <= 16_000)
        val count = stream.readInt()
        require(count in 0..8)
        var totalBytes = 0
        val references = List(count) {
            val name = stream.readUTF()
            require(name.length <= 200)
            val size = stream.readInt()
            // Each reference must be 12 bytes to 16 MiB. The running total below keeps the sum
            // within 16 MiB as well.
            require(size in 12..16 * 1024 * 1024)
            totalBytes += size
            require(totalBytes <= 16 * 1024 * 1024)
            val content = ByteArray(size)
            stream.readFully(content)
            aiReferenceImage(name, content)
        }
        // Trailing bytes after the last reference are rejected.
        require(stream.read() == -1)
        prompt to references
    }
