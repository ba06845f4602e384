package jp.pelveno.caramel

/** An in-progress edit to a share: an existing share to tweak and
 * an optional new user/group to attach. */
data class ShareEdit(
    val current: DriveShare? = null,
    val candidate: ShareCandidate? = null,
)
