/*
 * UI snapshot of favorite folders, starting empty, unloaded, idle and error-free.
 */
package jp.pelveno.caramel

data class FavoritesState(
    val items: List<FavoriteFolder> = emptyList(),
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
