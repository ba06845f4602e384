package jp.pelveno.caramel

// Maps a list index to the content type of the share link item at it.
class CaramelContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items' bounds; contentType receives the item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
