package jp.pelveno.caramel

import android.content.Context
import kotlinx.serialization.json.JsonObject

/**
 * Reads the media that the device reads itself: audio and video are copied to a private temporary
 * folder and transcribed on the device by AndroidAiAudio. Other kinds go to the server's converter.
 */
class AndroidAiMedia(private val context: Context) {
    fun inspect(source: AiFileSource, arguments: JsonObject, check: () -> Unit): AiFileRead {
        val extension = source.name.substringAfterLast('.').lowercase()
        require(
            source.mime.startsWith("audio/") || source.mime.startsWith("video/") || extension in setOf(
                "mp4", "m4v", "mov", "webm", "mkv", "avi", "wav", "mp3", "m4a", "aac", "ogg", "flac", "opus", "weba",
            ),
        ) { "この形式は端末では読み取れません。未読です。" }
        return withAiSourceFile(source, context.cacheDir.toPath().resolve("ai-read"), check) { file ->
            AndroidAiAudio(context).inspect(file.toFile(), source.name, arguments, check)
        }
    }
}
