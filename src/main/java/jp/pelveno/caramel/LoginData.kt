/*
 * Holds an optional active SavedLogin and a list of revocations, both empty by default.
 */
package jp.pelveno.caramel

data class LoginData(
    val active: SavedLogin? = null,
    val revocations: List<SavedLogin> = emptyList()
)
