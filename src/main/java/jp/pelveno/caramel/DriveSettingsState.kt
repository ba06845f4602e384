package jp.pelveno.caramel

/**
 * State of the settings window in the Drive view. [section] names the active section and starts
 * at "profile"; [error] and [notice] are messages shown to the user.
 */
data class DriveSettingsState(
    val opened: Boolean = false,
    val section: String = "profile",
    val busy: Boolean = false,
    val page: DriveSettingsPage? = null,
    val candidates: List<ShareCandidate> = emptyList(),
    val secrets: Map<String, String> = emptyMap(),
    val error: String? = null,
    val notice: String? = null,
    // The listing being previewed as an image, with its loaded bytes.
    val imageListing: Listing? = null,
    val imageBytes: ByteArray? = null,
    // Set when a change requires a reload.
    val requiresReload: Boolean = false,
)
