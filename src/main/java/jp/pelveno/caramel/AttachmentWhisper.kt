package jp.pelveno.caramel

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AttachmentWhisper(model: File) : AttachmentAudioRecognizer {
    companion object {
        init {
            System.loadLibrary("caramelwhisper")
        }
    }

    /**
     * The handle is read and cleared only under this lock, so close frees it at most once.
     */
    private val ownership = Any()
    private var handle = 0L
    // Transcriptions now in native code; a close meanwhile leaves the handle for the last to free.
    private var running = 0

    init {
        handle = try {
            nativeCreate(model.absolutePath).also {
                check(it != 0L) { "文字起こしAIを読み込めません。" }
            }
        } catch (error: OutOfMemoryError) {
            throw IllegalStateException("文字起こしAIの読込に必要な空きメモリがありません。", error)
        }
    }

    override fun transcribe(samples: FloatArray, threads: Int): JSONArray {
        // Each call takes at most 12 seconds of 16 kHz audio (192,000 samples) and 1 to 4 threads.
        require(samples.isNotEmpty() && samples.size <= 12 * ATTACHMENT_AUDIO_SAMPLE_RATE && threads in 1..4) { "文字起こしの音声範囲を確認できません。" }
        // The lock is not held during the native call, so cancel and close are not blocked by a
        // running transcription.
        val current = synchronized(ownership) { handle.also { check(it != 0L) { "文字起こし接続が終了しました。" }; running++ } }
        return try {
            JSONObject(nativeTranscribe(current, samples, threads)).getJSONArray("segments")
        } catch (error: OutOfMemoryError) {
            throw IllegalStateException("文字起こしに必要な空きメモリがありません。", error)
        } finally {
            if (synchronized(ownership) { --running == 0 && handle == 0L }) nativeFree(current)
        }
    }

    override fun cancel() {
        // Under the lock, so close can't free the handle during the call.
        synchronized(ownership) { if (handle != 0L) nativeCancel(handle) }
    }

    override fun close() {
        // The handle is swapped to zero under the lock, so a second close does nothing. While a
        // transcription runs, it is freed when the last one ends.
        val current = synchronized(ownership) { handle.also { handle = 0L }.takeIf { running == 0 } ?: 0L }
        if (current != 0L) nativeFree(current)
    }

    private external fun nativeCreate(modelPath: String): Long

    private external fun nativeCancel(handle: Long)

    private external fun nativeTranscribe(handle: Long, samples: FloatArray, threads: Int): String

    private external fun nativeFree(handle: Long)
}
