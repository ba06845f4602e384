/*
 * Lets Android media playback read preview bytes through a PreviewMediaReader. Once closed, a
 * shared atomic flag makes every later read throw IOException, and so does any read that was under
 * way at the time.
 */
package jp.pelveno.caramel

import android.media.MediaDataSource
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import jp.pelveno.caramel.preview.PreviewMediaReader

internal class PreviewMediaDataSource(
    private val reader: PreviewMediaReader,
) : MediaDataSource() {
    private val closed = AtomicBoolean(false)

    override fun getSize(): Long = reader.size

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (closed.get()) throw IOException("プレビューを閉じました。")
        // The reader receives a callback that reports whether this source is still open.
        val read = reader.readAt(position, buffer, offset, size) { !closed.get() }
        // The flag is checked again so that a close during the read throws instead of returning
        // data.
        if (closed.get()) throw IOException("プレビューを閉じました。")
        return read
    }

    override fun close() {
        closed.set(true)
    }
}
