package jp.pelveno.caramel

import java.io.ByteArrayOutputStream

/** A file the AI may read, fetched in ranges through [read] (offset, length). */
class AiFileSource(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    private val reader: (offset: Long, size: Int) -> ByteArray,
) {
    fun read(offset: Long, size: Int): ByteArray = reader(offset, size)

    /** The whole content, at most [limit] bytes, read in 4 MiB ranges with [check] before each. */
    fun bytes(limit: Long, check: () -> Unit): ByteArray {
        require(size in 0..limit) { "資料が読取上限を超えています。" }
        val output = ByteArrayOutputStream(size.toInt())
        var offset = 0L
        while (offset < size) {
            check()
            val count = minOf(4L * 1024 * 1024, size - offset).toInt()
            val data = read(offset, count)
            require(data.size == count) { "資料の取得量が一致しません。" }
            output.write(data)
            offset += count
        }
        check()
        return output.toByteArray()
    }
}
