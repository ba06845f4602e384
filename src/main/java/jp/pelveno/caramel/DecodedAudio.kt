/*
 * Wraps a temporary file of decoded audio samples and lets callers read short time ranges from it
 * as float arrays. The constructor checks that the file size matches the sample count. Each read
 * turns seconds into sample indices, rounding to the nearest sample, and checks the range. It then
 * reads the file in chunks on the IO dispatcher. A shared lock serialises reads with close, and
 * close deletes the file once.
 */
package jp.pelveno.caramel

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.use
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// The file holds little-endian 32-bit float samples at 16 kHz.
class DecodedAudio(
    private val file: File,
    val sampleCount: Long,
) : AutoCloseable {
    /**
     * Guards the closed flag and keeps close from deleting the file while a read holds it open.
     */
    private val lock = Any()
    private var closed = false

    /**
     * The length must be exactly four bytes per sample, so a truncated or padded file is rejected
     * before any read.
     */
    init {
        if (sampleCount !in 1..ATTACHMENT_AUDIO_MAX_SAMPLES ||
            file.length() != sampleCount * FLOAT_BYTES) {
            throw IllegalArgumentException("音声の変換結果を確認できません。")
        }
    }

    /**
     * For example, 32,000 samples at 16 kHz give 2.0 seconds.
     */
    val durationSeconds: Double get() = sampleCount.toDouble() / TRANSCODED_SAMPLE_RATE

    suspend fun read(startSeconds: Double, endSeconds: Double): FloatArray =
        withContext(Dispatchers.IO) {
            val context = currentCoroutineContext()
            context.ensureActive()

            // The small margin over 12 seconds lets a 12-second request with floating-point error
            // pass; 12 seconds at 16 kHz is exactly the 192,000-sample cap below.
            require(
                startSeconds.isFinite() &&
                endSeconds.isFinite() &&
                startSeconds >= 0.0 &&
                endSeconds > startSeconds &&
                endSeconds <= durationSeconds &&
                endSeconds - startSeconds <= MAXIMUM_DURATION_SECONDS,
            ) { "音声の読取範囲を確認できません。" }
            // For example, 1.5 to 2.25 seconds becomes samples 24,000 to 36,000.
            val start = (startSeconds * TRANSCODED_SAMPLE_RATE).roundToLong()
            val end = (endSeconds * TRANSCODED_SAMPLE_RATE).roundToLong().coerceAtMost(sampleCount)
            // This is checked again after rounding, because a very short range such as 0.00001 to
            // 0.00002 seconds rounds both ends to sample 0.
            require(end > start && end - start <= MAXIMUM_READ_SAMPLES) { "音声の読取範囲を確認できません。" }

            synchronized(lock) {
                check(!closed) { "音声の作業は終了しています。" }
                val samples = FloatArray((end - start).toInt())
                RandomAccessFile(file, "r").use { input ->
                    input.seek(start * FLOAT_BYTES)
                    // One 16,384-byte buffer is reused for every chunk.
                    val raw = ByteArray(CHUNK_SAMPLES * FLOAT_BYTES)
                    var offset = 0
                    while (offset < samples.size) {
                        // Cancellation is checked before each chunk, so a long read stops between
                        // chunks.
                        context.ensureActive()
                        val count = minOf(samples.size - offset, CHUNK_SAMPLES)
                        // readFully throws if the file ends before the requested bytes.
                        input.readFully(raw, 0, count * FLOAT_BYTES)
                        ByteBuffer.wrap(raw, 0, count * FLOAT_BYTES)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .asFloatBuffer()
                            .get(samples, offset, count)
                        offset += count
                    }
                }
                samples
            }
        }

    /**
     * A second close does nothing; it throws only when deletion fails and the file is still
     * present.
     */
    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            if (!file.delete() && file.exists()) {
                throw IllegalStateException("音声の作業ファイルを回収できません。")
            }
        }
    }

    private companion object {
        private const val FLOAT_BYTES = Float.SIZE_BYTES
        private const val CHUNK_SAMPLES = 4_096
        private const val MAXIMUM_READ_SAMPLES = 192_000L
        private const val MAXIMUM_DURATION_SECONDS = 12.000001
        private const val TRANSCODED_SAMPLE_RATE = 16_000.0
    }
}
