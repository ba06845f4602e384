/*
 * Fetches a download of known size in chunks of at most one mebibyte through content, checking
 * each chunk's length and reporting the running byte total to progress. Bytes go first into a
 * temporary file in cacheDirectory. Only after every chunk has arrived is the file copied to the
 * stream from openOutput. The temporary file is deleted on success, failure and cancellation
 * alike.
 */
package jp.pelveno.caramel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Largest number of bytes requested from content in a single call.
private const val DownloadChunkBytes = 1_048_576L

suspend fun saveVerifiedDownload(
    cacheDirectory: File,
    size: Long,
    content: (Long, Int) -> ByteArray,
    openOutput: () -> OutputStream,
    progress: suspend (Long) -> Unit,
) {
    val temporary = File.createTempFile("caramel-download-", ".part", cacheDirectory)
    try {
        FileOutputStream(temporary).use { output ->
            var offset = 0L
            do {
                currentCoroutineContext().ensureActive()
                val remaining = size - offset
                // coerceAtLeast keeps a zero size workable: requested becomes 1, the check below
                // expects 0 bytes, offset stays 0 and the loop ends; 2,500,000 bytes gives chunks
                // of 1,048,576, 1,048,576 and 402,848.
                val requested = minOf(DownloadChunkBytes, remaining).toInt().coerceAtLeast(1)
                val bytes = content(offset, requested)
                // A chunk that is short or long fails the whole download before it is written.
                if (bytes.size.toLong() != minOf(requested.toLong(), remaining)) {
                    throw IOException("invalid_response")
                }
                currentCoroutineContext().ensureActive()
                output.write(bytes)
                offset += bytes.size
                progress(offset)
            } while (offset < size)
        }
        currentCoroutineContext().ensureActive()
        // Opening the destination only after the full download keeps a failed or cancelled fetch
        // from writing partial data there.
        openOutput().use { destination ->
            FileInputStream(temporary).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    destination.write(buffer, 0, read)
                }
            }
            destination.flush()
        }
    } finally {
        temporary.delete()
    }
}
