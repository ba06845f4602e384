package jp.pelveno.caramel

// Maps a list index to the content type of the destination folder item at it.
class DestinationContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items' bounds; contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
