/*
 * Holds a folder, its entries, a snapshot id and a nullable next cursor.
 */
package jp.pelveno.caramel

data class Listing(
    val folder: Entry,
    val entries: List<Entry>,
    val snapshotId: String,
    val nextCursor: String?
)
