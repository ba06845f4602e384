/*
 * Turns interleaved 16-bit or float PCM chunks into mono little-endian floats at
 * ATTACHMENT_AUDIO_SAMPLE_RATE, written to output in 16 KiB blocks. accept carries partial
 * resampling state between calls, and finish flushes and returns the sample count.
 */
package jp.pelveno.caramel

import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioPcmWriter(
    private val output: OutputStream,
    private val maximumSamples: Long = ATTACHMENT_AUDIO_MAX_SAMPLES,
    private val checkActive: () -> Unit = {},
) {
    private val bytes = ByteBuffer.allocate(16_384).order(ByteOrder.LITTLE_ENDIAN)
    private var sampleCount = 0L
    private var rate = 0
    private var ticks = 0
    private var weighted = 0.0

    fun accept(input: ByteBuffer, sampleRate: Int, channels: Int, floatPcm: Boolean) {
        require(sampleRate in ATTACHMENT_AUDIO_SAMPLE_RATE / 2..ATTACHMENT_AUDIO_SAMPLE_RATE * 12 && channels in 1..8) {
            "音声のsample rateまたはchannel数に対応していません。"
        }
        // Chunks must hold whole frames: stereo 16-bit needs a multiple of 4 bytes.
        require(input.remaining() % ((if (floatPcm) 4 else 2) * channels) == 0) { "音声のPCM境界が壊れています。" }
        // A rate change drops any partially built output sample.
        if (rate != sampleRate) { rate = sampleRate; ticks = 0; weighted = 0.0 }
        var processed = 0
        while (input.hasRemaining()) {
            // Runs on the first frame and on every 4,096th after it, and may throw to abort.
            if (processed++ % 4_096 == 0) checkActive()
            var mixed = 0.0
            repeat(channels) {
                val sample = if (floatPcm) input.float.toDouble() else input.short.toDouble() / 32_768.0
                require(sample.isFinite()) { "音声のPCM値が壊れています。" }
                mixed += sample.coerceIn(-1.0, 1.0)
            }
            mixed /= channels
            // Each input frame adds target-rate ticks, and every rate ticks emit their weighted
            // mean. At twice the target rate, two frames give one output equal to their average.
            var remaining = ATTACHMENT_AUDIO_SAMPLE_RATE
            while (remaining > 0) {
                val step = minOf(remaining, rate - ticks)
                weighted += mixed * step; ticks += step; remaining -= step
                if (ticks == rate) {
                    require(sampleCount < maximumSamples) { "音声が読取上限の90分を超えています。" }
                    bytes.putFloat((weighted / rate).toFloat())
                    sampleCount++; ticks = 0; weighted = 0.0
                    if (!bytes.hasRemaining()) flush()
                }
            }
        }
    }

    // Any partial accumulation is not emitted.
    fun finish(): Long {
        flush()
        return sampleCount
    }

    private fun flush() {
        if (bytes.position() > 0) {
            output.write(bytes.array(), 0, bytes.position())
            (bytes as Buffer).clear()
        }
    }
}
