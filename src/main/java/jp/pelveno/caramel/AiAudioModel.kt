/*
 * Gets a speech transcription model file, reusing an existing copy when its size and SHA-256 match
 * the constants. prepareAiAudioModel checks the file under a per-path lock and calls
 * downloadAiAsset when needed. That function streams into a temporary file, checks its length and
 * hash with aiFileSha, then moves it into place. The check callback runs before every read, so a
 * caller can abort by throwing.
 */
package jp.pelveno.caramel

const val AI_AUDIO_MODEL_URL =
    "https://huggingface.co/ggerganov/whisper.cpp/resolve/5359861c739e955e79d9a303bcbc70fb988958b1/ggml-small-q5_1.bin"
const val AI_AUDIO_MODEL_BYTES = 190_085_487L
const val AI_AUDIO_MODEL_SHA =
    "ae85e4a935d7a567bd102fe55afc16bb595bdb618e11b2fc7591bc08120411bb"

/**
 * Returns the lowercase hex SHA-256 of the file, two digits per byte.
 */
fun aiFileSha(path: java.nio.file.Path, check: () -> Unit = {}): String {
    val md = java.security.MessageDigest.getInstance("SHA-256")
    java.nio.file.Files.newInputStream(path).use { input ->
        val buffer = ByteArray(65536)
        while (true) {
            check()
            val read = input.read(buffer)
            if (read < 0) break
            md.update(buffer, 0, read)
        }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
}

fun downloadAiAsset(
    url: String,
    target: java.nio.file.Path,
    size: Long,
    sha: String,
    check: () -> Unit,
    progress: (Long, Long) -> Unit = { _, _ -> }
) {
    java.nio.file.Files.createDirectories(target.parent)
    // The partial file sits beside the target, so the final move stays within one directory.
    val partial = java.nio.file.Files.createTempFile(target.parent, "download-", ".partial")
    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    var copied = 0L
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = true
        require(connection.responseCode == 200) { "文字起こしAIを取得できません。接続を確認してください。" }
        connection.inputStream.use { input ->
            java.nio.file.Files.newOutputStream(partial).use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    check()
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // Stops as soon as the stream exceeds the expected size instead of reading all
                    // of it.
                    require(copied <= size)
                    output.write(buffer, 0, read)
                    progress(copied, size)
                }
            }
        }
        require(copied == size && aiFileSha(partial, check) == sha) { "文字起こしAIの完全性を確認できません。" }
        check()
        java.nio.file.Files.move(
            partial, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING
        )
    } finally {
        connection.disconnect()
        // After a successful move the partial path no longer exists, so this only removes failed
        // or aborted downloads.
        java.nio.file.Files.deleteIfExists(partial)
    }
}

fun prepareAiAudioModel(
    root: java.nio.file.Path,
    check: () -> Unit = {},
    progress: (Long, Long) -> Unit = { _, _ -> }
): java.nio.file.Path {
    val model = root.resolve("ggml-small-q5_1.bin")
    // Interning the absolute path string makes callers in this process that ask for the same model
    // share one lock.
    synchronized(model.toAbsolutePath().toString().intern()) {
        // The size is checked first, so a file of the wrong size is never hashed.
        val ready = if (
            !java.nio.file.Files.isRegularFile(model) ||
            java.nio.file.Files.size(model) != AI_AUDIO_MODEL_BYTES
        ) false else aiFileSha(model, check) == AI_AUDIO_MODEL_SHA
        if (!ready) {
            downloadAiAsset(
                AI_AUDIO_MODEL_URL, model, AI_AUDIO_MODEL_BYTES,
                AI_AUDIO_MODEL_SHA, check, progress
            )
        }
    }
    return model
}
