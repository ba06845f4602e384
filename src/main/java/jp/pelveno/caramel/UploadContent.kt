package jp.pelveno.caramel

import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Stream one upload body in bounded chunks.
 *
 * Every emitted segment goes through [send] in order, and the carried ticket
 * is replaced by the value [send] returns. Fails with `source_changed` when
 * the stream is shorter or longer than [size].
 */
internal suspend fun sendUploadContent(
    stream: InputStream,
    size: Long,
    chunkBytes: Int,
    initialTicket: String,
    send: (ticket: String, index: Int, bytes: ByteArray) -> String,
    progress: suspend (sent: Long) -> Unit,
): String {
    var ticket = initialTicket
    var sent = 0L
    var part = 1
    while (sent < size) {
        coroutineContext.ensureActive()
        // The last chunk is trimmed to what remains: size 10 with chunkBytes 4 sends 4, 4, then 2
        // bytes.
        val count = minOf(chunkBytes.toLong(), size - sent).toInt()
        val buffer = ByteArray(count)
        var filled = 0
        while (filled < count) {
            coroutineContext.ensureActive()
            // read may return fewer bytes than asked; end of stream here means the source shrank.
            val read = stream.read(buffer, filled, count - filled)
            if (read < 0) throw IOException("source_changed")
            filled += read
        }
        ticket = send(ticket, part, buffer)
        part += 1
        sent += count.toLong()
        progress(sent)
    }
    // Any byte past size means the source grew.
    if (stream.read() != -1) throw IOException("source_changed")
    return ticket
}
