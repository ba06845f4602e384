/*
 * Describes one listed drive item by id, parent, path and kind, with permitted operations given as
 * names in a capability set.
 */
package jp.pelveno.caramel

data class Entry(
    val id: String,
    val parentId: String?,
    val path: List<String>,
    val kind: String,
    val size: Long,
    val etag: String,
    val mimeType: String,
    val capabilities: Set<String>,
) {
    /**
     * An empty path yields the fixed label.
     */
    val name: String
        get() = path.lastOrNull() ?: "ドライブ"

    fun can(operation: String) = operation in capabilities
    val canOpen: Boolean get() = can("list")
    val canDownload: Boolean get() = can("download")
}
