/*
 * Holds a saved folder whose id is serialized under folder_id, and validates it on demand through
 * checked, which returns the same instance or throws.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteFolder(
    @SerialName("folder_id") val folderId: String,
    val path: List<String>,
) {
    /**
     * Throws on an empty path, which checked rejects.
     */
    val name: String
        get() = path.last()

    /** Returns this folder if its id and path segments are well-formed, otherwise throws [ContractError]. */
    fun checked(): FavoriteFolder {
        // Allows 1 to 64 segments, each 1 to 255 code points, not "." or "..", without slashes,
        // backslashes, DEL or control characters.
        val pathIsValid = path.size in 1..64 && path.all {
            it.isNotEmpty() &&
                it.codePointCount(0, it.length) <= 255 &&
                it !in setOf(".", "..") &&
                it.all { character -> character != '/' && character != '\\' && character.code >= 32 && character.code != 127 }
        }
        // Unlike segments, the id may contain slashes.
        val folderIsValid = folderId.isNotEmpty() &&
            folderId.codePointCount(0, folderId.length) <= 255 &&
            folderId.all { character -> character.code >= 32 && character.code != 127 }
        if (!folderIsValid || !pathIsValid) throw ContractError()
        return this
    }
}
