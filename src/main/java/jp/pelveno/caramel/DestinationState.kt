/*
 * Immutable state value: only sources and mode are required, and the rest default to empty, false
 * or null.
 */
package jp.pelveno.caramel

data class DestinationState(
    val sources: List<Entry>,
    val mode: String,
    val listing: Listing? = null,
    val entries: List<Entry> = emptyList(),
    val parents: List<Entry> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)
