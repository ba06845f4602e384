/*
 * Decodes the first audio track of a source file into PCM and writes it to a newly created
 * destination file, returning that file with a frame count. decode checks the file size and
 * creates the destination, then picks the first track whose MIME type starts with audio/. Raw PCM
 * tracks are copied straight from MediaExtractor, while other tracks are fed through a MediaCodec
 * decoder and its output is drained. Every PCM chunk passes through consumePcm into an
 * AudioPcmWriter, whose finish result becomes the frame count. On any failure the extractor and
 * codec are released and the destination file is deleted.
 */
@file:JvmName("AttachmentAudioDecoderKt")

package jp.pelveno.caramel

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

const val ATTACHMENT_AUDIO_SAMPLE_RATE = 16_000

/**
 * The product is 90 × 60 × 16,000 = 86,400,000 samples, which is ninety minutes at the 16 kHz rate
 * above.
 */
const val ATTACHMENT_AUDIO_MAX_SAMPLES = 90L * 60L * ATTACHMENT_AUDIO_SAMPLE_RATE

/**
 * 200 × 1,024 × 1,024 = 209,715,200 bytes is the largest source file decode accepts.
 */
private const val MAX_AUDIO_BYTES = 200L * 1_024L * 1_024L

/**
 * Each dequeueInputBuffer and dequeueOutputBuffer call waits up to 10,000 µs, which is 10 ms.
 */
private const val CODEC_WAIT_US = 10_000L

/**
 * This is thirty seconds in nanoseconds and is compared against System.nanoTime differences in the
 * decode loop.
 */
private const val CODEC_STALL_NS = 30_000_000_000L

/**
 * Returns the fallback when the key is absent, so a format without KEY_PCM_ENCODING is read as
 * 16-bit PCM in consumePcm.
 */
fun MediaFormat.integerOr(key: String, fallback: Int): Int = if (containsKey(key)) getInteger(key) else fallback

/** Decodes the first audio track of a file into PCM on the IO dispatcher. */
object AttachmentAudioDecoder {
    /**
     * The destination must not exist yet and must differ from the source. Failed checks throw
     * IllegalArgumentException, and unreadable media throws IOException.
     */
    suspend fun decode(source: File, destination: File): DecodedAudio {
        // This becomes true only after createNewFile succeeds, so the catch block never deletes a
        // file that existed before the call.
        var ownsDestination = false
        try {
            return withContext(Dispatchers.IO) {
                // checkpoint throws CancellationException once this coroutine's job is cancelled,
                // and it is called between steps and from inside the writer.
                val priorContext = coroutineContext
                fun checkpoint() = priorContext.ensureActive()
                checkpoint()
                // The range 1..MAX_AUDIO_BYTES rejects empty files as well as oversized ones.
                require(source.isFile && source.length() in 1L..MAX_AUDIO_BYTES) {
                    "音声が空か、読取上限の200MiBを超えています。"
                }
                // The canonical-path comparison short-circuits before createNewFile, so the source
                // can never become the work file. createNewFile fails if the destination already
                // exists.
                require(source.canonicalFile != destination.canonicalFile && destination.createNewFile()) {
                    "音声の作業先を準備できません。"
                }
                ownsDestination = true
                val extractor = MediaExtractor()
                var decoder: MediaCodec? = null
                var codecStarted = false
                try {
                    // The extractor reads through this stream's file descriptor, so the stream
                    // stays open for the whole decode.
                    val frames = FileInputStream(source).use { rawInput ->
                        extractor.setDataSource(rawInput.fd)
                        var trackIndex = -1
                        for (index in 0 until extractor.trackCount) {
                            val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                            // Only the first audio track is used, and any later tracks are
                            // ignored.
                            if (mime?.startsWith("audio/") == true) {
                                trackIndex = index
                                break
                            }
                        }
                        if (trackIndex < 0) throw IOException("このファイルに読み取れる音声がありません。")
                        extractor.selectTrack(trackIndex)
                        val format = extractor.getTrackFormat(trackIndex)
                        val mime = format.getString(MediaFormat.KEY_MIME) ?: throw IOException("音声形式を確認できません。")
                        destination.outputStream().buffered(64 * 1024).use { output ->
                            val writer = AudioPcmWriter(output) { checkpoint() }
                            // Raw PCM tracks need no codec, so their samples go directly to
                            // consumePcm with the track format.
                            if (mime == "audio/raw") {
                                // For example, a declared 8,192 or a missing value both give
                                // 65,536 bytes, while a declared 5 MiB fails the check below.
                                val inputCapacity =
                                    format.integerOr(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
                                        .coerceAtLeast(64 * 1024)
                                require(inputCapacity <= 4 * 1024 * 1024) { "音声の1区間が読取上限を超えています。" }
                                // Native byte order matches the order used for decoder output
                                // buffers further down.
                                val rawBuffer = ByteBuffer.allocateDirect(inputCapacity)
                                    .order(ByteOrder.nativeOrder())
                                while (true) {
                                    checkpoint()
                                    // getSampleSize exists only from API 28. Older devices rely on
                                    // the check made after reading.
                                    if (Build.VERSION.SDK_INT >= 28 && extractor.sampleSize > rawBuffer.capacity()) {
                                        throw IllegalArgumentException("音声の1区間が読取上限を超えています。")
                                    }
                                    rawBuffer.clear()
                                    val size = extractor.readSampleData(rawBuffer, 0)
                                    require(size <= rawBuffer.capacity()) { "音声の1区間が読取上限を超えています。" }
                                    // A negative size means the extractor has no more samples.
                                    if (size < 0) break
                                    require((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) == 0) {
                                        "暗号化された音声は読み取れません。"
                                    }
                                    // The sample bytes are framed as position 0 up to the size, so
                                    // consumePcm sees exactly one sample.
                                    rawBuffer.position(0)
                                    rawBuffer.limit(size)
                                    consumePcm(writer, rawBuffer, format)
                                    if (!extractor.advance()) break
                                }
                            } else {
                                // For compressed formats, a decoder is created for the track's
                                // MIME type and configured with no surface, no crypto and flags 0.
                                val activeDecoder = MediaCodec.createDecoderByType(mime)
                                decoder = activeDecoder
                        activeDecoder.configure(format, null, null, 0)
                                activeDecoder.start()
                                codecStarted = true
                                val bufferInfo = MediaCodec.BufferInfo()
                                var inputEnded = false
                                var outputEnded = false
                                // This timestamp is refreshed whenever input is queued or output
                                // arrives, and it drives the stall check.
                                var lastProgressNanos = System.nanoTime()
                                // Codecs may need both an input-EOS transition and
                                // output drain after the final packet; never exit
                                // on submission alone.
                                while (!outputEnded) {
                                    checkpoint()
                                    var progressed = false
                                    if (!inputEnded) {
                                        // A negative index means no input buffer freed up within
                                        // 10 ms, and the loop goes on to drain output.
                                        val inputIndex = activeDecoder.dequeueInputBuffer(CODEC_WAIT_US)
                                        if (inputIndex >= 0) {
                                            val input = activeDecoder.getInputBuffer(inputIndex)
                                                ?: throw IOException("音声の入力領域を取得できません。")
                                            if (Build.VERSION.SDK_INT >= 28 && extractor.sampleSize > input.capacity()) {
                                                throw IllegalArgumentException("音声の1区間が読取上限を超えています。")
                                            }
                                            input.clear()
                                            // Same guard before the codec sees an oversized packet.
                                            val size = extractor.readSampleData(input, 0)
                                            require(size <= input.capacity()) { "音声の1区間が読取上限を超えています。" }
                                            // An empty buffer flagged END_OF_STREAM tells the
                                            // codec to flush its remaining output. inputEnded then
                                            // stops further input requests.
                                            if (size < 0) {
                                                activeDecoder.queueInputBuffer(
                                                    inputIndex,
                                                    0,
                                                    0,
                                                    0,
                                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                                )
                                                inputEnded = true
                                            } else {
                                                require((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) == 0) {
                                                    "暗号化された音声は読み取れません。"
                                                }
                                                // The extractor's partial-frame flag is passed on so
                                                // the codec can join split packets.
                                                val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                                                    MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                                                } else {
                                                    0
                                                }
                                                // Negative sample times are clamped to zero before
                                                // they are queued as presentation times.
                                                activeDecoder.queueInputBuffer(
                                                    inputIndex,
                                                    0,
                                                    size,
                                                    extractor.sampleTime.coerceAtLeast(0L),
                                                    flags
                                                )
                                                // The result is ignored because the next
                                                // readSampleData returns a negative size at the end,
                                                // and that queues the end-of-stream buffer.
                                                extractor.advance()
                                            }
                                            progressed = true
                                        }
                                    }
                                    // Negative results, such as timeouts or format changes, fall
                                    // through without counting as progress.
                                    val outputIndex = activeDecoder.dequeueOutputBuffer(bufferInfo, CODEC_WAIT_US)
                                    if (outputIndex >= 0) {
                                        try {
                                            // Empty buffers and codec-config buffers carry no PCM,
                                            // but their end-of-stream flag is still checked below.
                                            if (bufferInfo.size > 0 &&
                                                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                                            ) {
                                                val output = activeDecoder.getOutputBuffer(outputIndex)
                                                    ?: throw IOException("音声の出力領域を取得できません。")
                                                output.position(bufferInfo.offset)
                                                output.limit(bufferInfo.offset + bufferInfo.size)
                                                // The per-buffer output format is used, so a
                                                // sample-rate or channel change reported by the
                                                // codec applies to this chunk.
                                                val pcm = output.order(ByteOrder.nativeOrder())
                                                consumePcm(
                                                    writer,
                                                    pcm,
                                                    activeDecoder.getOutputFormat(outputIndex)
                                                )
                                                progressed = true
                                            }
                                            outputEnded = (bufferInfo.flags and
                                                MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                                            progressed = progressed || outputEnded
                                        } finally {
                                            // The buffer is always returned to the codec, even
                                            // when consumePcm throws, and it is not rendered.
                                            activeDecoder.releaseOutputBuffer(outputIndex, false)
                                        }
                                    }
                                    // When thirty seconds pass with no input queued and no output
                                    // seen, the decode is aborted instead of looping forever.
                                    if (progressed) {
                                        lastProgressNanos = System.nanoTime()
                                    } else {
                                        // Give up when the codec makes no progress for 30 seconds.
                                        if (System.nanoTime() - lastProgressNanos > CODEC_STALL_NS) {
                                            throw IOException("音声のデコードが進まないため停止しました。")
                                        }
                                    }
                                }
                            }
                            // The value returned by finish becomes frames, the frame count checked
                            // and returned below.
                            writer.finish()
                        }
                    }
                    // A cancellation during the final flush or close is caught here, before
                    // success is reported.
                    checkpoint()
                    // Zero frames counts as failure, and the catch block then deletes the empty
                    // work file.
                    require(frames > 0L) { "この音声から読み取れる音声データがありません。" }
                    DecodedAudio(destination, frames)
                } finally {
                    // stop is called only if start succeeded. runCatching keeps cleanup errors
                    // from hiding the original exception.
                    decoder?.let {
                        if (codecStarted) runCatching { it.stop() }
                        runCatching { it.release() }
                    }
                    runCatching { extractor.release() }
                }
            }
        } catch (failure: Throwable) {
            // Remove the partially written work file; report it if it cannot be removed.
            var primary = failure
            // Cancellation and every other Throwable are rethrown unchanged. A delete failure is
            // attached only as a suppressed exception.
            if (ownsDestination && !destination.delete() && destination.exists()) {
                primary.addSuppressed(IOException("音声の作業ファイルを回収できません。"))
            }
            throw primary
        }
    }

    /**
     * Only 16-bit integer and float PCM are accepted, and a missing encoding defaults to 16-bit.
     * The sample rate and channel count are read from the given format for each chunk.
     */
    @Throws(IOException::class)
    private fun consumePcm(writer: AudioPcmWriter, buffer: ByteBuffer, format: MediaFormat) {
        val encoding = format.integerOr(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        // Any other encoding, such as 8-bit or 24-bit, throws IllegalArgumentException before the
        // writer is called.
        val float = when (encoding) {
            AudioFormat.ENCODING_PCM_16BIT -> false
            AudioFormat.ENCODING_PCM_FLOAT -> true
            else -> throw IllegalArgumentException("この音声のPCM形式には対応していません。")
        }
        writer.accept(
            buffer,
            format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            float
        )
    }
}
