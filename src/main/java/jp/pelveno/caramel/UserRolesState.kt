/*
 * Immutable snapshot with idle, empty defaults: flags, a RoleUser list, an optional selection, a
 * role string and optional message and action text.
 */
package jp.pelveno.caramel

data class UserRolesState(
    val opened: Boolean = false,
    val busy: Boolean = false,
    val items: List<RoleUser> = emptyList(),
    val selected: RoleUser? = null,
    val role: String = "",
    val confirm: Boolean = false,
    val truncated: Boolean = false,
    val message: String? = null,
    val action: String? = null,
)
