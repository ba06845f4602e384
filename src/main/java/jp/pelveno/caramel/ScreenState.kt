/*
 * Describes one immutable screen snapshot; every field has a default, so ScreenState() is an empty
 * idle state, and selection is held as ids rather than entries.
 */
package jp.pelveno.caramel

/** Immutable UI state. */
data class ScreenState(
    val profile: Profile? = null,
    val scope: DriveScope? = null,
    val listing: Listing? = null,
    val entries: List<Entry> = emptyList(),
    val parents: List<Entry> = emptyList(),
    val busy: Boolean = false,
    val progress: String? = null,
    val notice: FileNotice? = null,
    val namePrompt: NamePrompt? = null,
    val deletePrompt: List<Entry>? = null,
    val destination: DestinationState? = null,
    val selectedIds: Set<String> = emptySet(),
    val shareLinks: List<ShareLink>? = null,
    val restoreAvailable: Boolean = false
) {
    /**
     * Recomputed on each access, it keeps entries order and skips ids not found in entries.
     */
    val selectedEntries: List<Entry> get() = entries.filter { it.id in selectedIds }
}
