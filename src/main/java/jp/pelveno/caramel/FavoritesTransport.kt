/*
 * Favorites backend calls: reading, and saving or unsaving one folder, each return a folder list.
 */
package jp.pelveno.caramel

interface FavoritesTransport {
    fun read(context: AccessContext, token: String): List<FavoriteFolder>
    fun set(context: AccessContext, favorite: FavoriteFolder, saved: Boolean, token: String): List<FavoriteFolder>
}
