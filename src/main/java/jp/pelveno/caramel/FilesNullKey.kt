package jp.pelveno.caramel

// Default content type for the files list items: none.
object FilesNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null, whatever is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
