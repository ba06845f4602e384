/*
 * Serves random-access reads over a source of known size through a caller-supplied read function,
 * caching one chunk of up to 1 MiB. readAt is synchronized and checks the closed flag, isActive
 * and a per-call sourceActive callback before fetching, after fetching, and around the copy. Any
 * failed check clears the cache and throws IOException. After close, every later read fails.
 */
package jp.pelveno.caramel.preview

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class PreviewMediaReader(
    val size: Long,
    private val isActive: () -> Boolean,
    private val read: (position: Long, count: Int) -> ByteArray,
) : AutoCloseable {
    private data class Chunk(val offset: Long, val bytes: ByteArray)

    private val closed = AtomicBoolean(false)
    @Volatile private var cached: Chunk? = null

    @Throws(IOException::class)
    private fun checkActive() {
        if (closed.get() || !isActive()) {
            cached = null
            throw java.io.IOException("プレビューを閉じました。")
        }
    }

    @Throws(IOException::class)
    private fun verify(sourceActive: () -> Boolean) {
        checkActive()
        if (!sourceActive()) {
            cached = null
            throw java.io.IOException("プレビューを閉じました。")
        }
    }

    @Throws(IOException::class)
    fun readAt(
        position: Long,
        target: ByteArray,
        offset: Int,
        length: Int,
        sourceActive: () -> Boolean = { true },
    ): Int = synchronized(this) {
        verify(sourceActive)
        // Written as offset > target.size - length to avoid Int overflow in offset + length.
        if (position < 0 || offset < 0 || length < 0 || offset > target.size - length) {
            throw java.io.IOException("読取り範囲が不正です。")
        }
        if (length == 0) return@synchronized 0
        if (position >= size) return@synchronized -1

        // On a cache miss the chunk starts at the requested position; for example, with a 3 MiB
        // size, a read at 2.5 MiB fetches 0.5 MiB.
        val chunk = cached?.takeIf { position in it.offset until it.offset + it.bytes.size }
            ?: run {
                val chunkOffset = position
                // Read at most 1 MiB per chunk.
                val chunkSize = minOf(1_048_576L, size - chunkOffset).toInt()
                val bytes = read(chunkOffset, chunkSize)
                verify(sourceActive)
                if (bytes.size != chunkSize) {
                    throw java.io.IOException("プレビューの取得量が一致しません。")
                }
                Chunk(chunkOffset, bytes).also { cached = it }
            }
        verify(sourceActive)
        val relative = (position - chunk.offset).toInt()
        // Copying stops at the end of the chunk, so a call can return fewer bytes than length.
        val copied = minOf(length, chunk.bytes.size - relative)
        chunk.bytes.copyInto(target, offset, relative, relative + copied)
        verify(sourceActive)
        copied
    }

    override fun close() {
        closed.set(true)
        cached = null
    }
}
