/*
 * A closable speech recognizer that can be cancelled and returns JSON transcription results.
 */
package jp.pelveno.caramel

import org.json.JSONArray

interface AttachmentAudioRecognizer : AutoCloseable {
    fun cancel()
    fun transcribe(samples: FloatArray, threads: Int): JSONArray
}
