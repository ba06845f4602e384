/*
 * Transcribes a time window of an audio attachment into timestamped text for an AI file read. It
 * prepares the speech model under no-backup storage and decodes the file to a PCM file beside it.
 * It then feeds 12-second slices to the transcriber, keeping segments that have text and a
 * no_speech_prob below 0.8. A daemon watcher thread cancels the transcriber if the calling thread
 * is interrupted, and the transcriber and decoded audio are closed in finally blocks.
 */
package jp.pelveno.caramel

import android.content.Context
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class AndroidAiAudio(private val context: Context) {
    fun inspect(
        file: File, name: String, arguments: JsonObject,
        check: () -> Unit, windowSeconds: Int = 120,
    ): AiFileRead {
        val modelPath = prepareAiAudioModel(context.noBackupFilesDir.toPath().resolve("ai-audio-model"), check)
        val decodedPath = File(file.parentFile, "decoded.pcm")
        val audio = runBlocking { AttachmentAudioDecoder.decode(file, decodedPath) }
        val transcript = StringBuilder()
        try {
            val windowStart = arguments["startSeconds"]?.jsonPrimitive?.double ?: 0.0
            // startSeconds must lie in [0, duration); 30.0 on a 20-second file throws before any
            // transcription.
            require(windowStart in 0.0..<audio.durationSeconds)
            // The window is capped at the file end: start 100 with the default 120 on a 150-second
            // file ends at 150.
            val windowEnd = minOf(audio.durationSeconds, windowStart + windowSeconds)
            val opened = AttachmentWhisper(modelPath.toFile())
            val cancelCurrentThread = Thread.currentThread()
            val cancelled = AtomicBoolean(false)
            // Cancels the transcription once the calling thread is interrupted.
            val cancellation = Thread({
                while (!cancelled.get()) {
                    if (cancelCurrentThread.isInterrupted) {
                        opened.cancel()
                        return@Thread
                    }
                    try { Thread.sleep(50) } catch (exception: InterruptedException) { return@Thread }
                }
            }, "caramel-audio-cancel").apply { isDaemon = true; start() }
            try {
                var start = windowStart
                while (start < windowEnd) {
                    check()
                    // A 0–30 window is read as 0–12, 12–24 and 24–30.
                    val end = minOf(windowEnd, start + 12.0)
                    val pcm = runBlocking { audio.read(start, end) }
                    // Transcription uses between 1 and 4 threads.
                    val cores = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
                    val segments = opened.transcribe(pcm, cores)
                    pcm.fill(0f)
                    for (index in 0 until segments.length()) {
                        val segment = segments.getJSONObject(index)
                        val text = segment.optString("text").trim()
                        if (text.isNotEmpty() && segment.optDouble("no_speech_prob", 0.0) < 0.8) {
                            // Each kept line is labeled with its slice's start, not the segment's
                            // own offset; Locale.ROOT keeps the decimal point a dot.
                            transcript.append("[").append(String.format(Locale.ROOT, "%.2f", start)).append("秒] ").append(text).append('\n')
                        }
                    }
                    start = end
                }
            } finally {
                // The interrupt ends the watcher even mid-sleep, and the code waits up to a second
                // for it before closing the transcriber.
                cancelled.set(true)
                cancellation.interrupt()
                cancellation.join(1_000)
                opened.close()
            }
            check()
            return aiAudioReadPage(name, transcript.toString(), windowStart, windowEnd,
                audio.durationSeconds, arguments["offset"]?.jsonPrimitive?.int ?: 0)
        } finally { audio.close() }
    }
}
