/*
 * Immutable state for sharing a file; all defaults are null, false or empty, so SharingState()
 * starts blank.
 */
package jp.pelveno.caramel

data class SharingState(
  val file: Entry? = null,
  val busy: Boolean = false,
  val sharing: SharingResponse? = null,
  val acl: AclResponse? = null,
  val candidates: List<ShareCandidate> = emptyList(),
  val error: String? = null,
  val aclError: String? = null,
  val notice: String? = null,
)
