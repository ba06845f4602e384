package jp.pelveno.caramel

// Default content type for the destination folder items: none.
object DestinationNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
