package jp.pelveno.caramel

// Default content type for the share link items: none.
object CaramelNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
