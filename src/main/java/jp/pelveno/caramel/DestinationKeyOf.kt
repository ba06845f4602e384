package jp.pelveno.caramel

// Maps a list index to the key of the destination folder item at it.
class DestinationKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must satisfy 0 <= index < items.size; key receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
