/*
 * Deserialized favorites reply; checked() throws ContractError unless it matches the given
 * request's ID and context, has schema 1 and at most 50 folders, then has each folder check
 * itself.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    @SerialName("schema_version")
    val schemaVersion: Int,
    @SerialName("request_id")
    val requestId: String,
    val context: AccessContext,
    val items: List<FavoriteFolder>,
) {
    fun checked(request: FavoritesRequest): FavoritesResponse {
        val unique = items.map { it.folderId }.toSet()
        val valid = schemaVersion == 1 &&
            requestId == request.requestId &&
            context == request.context &&
            items.size <= 50 &&
            unique.size == items.size
        if (!valid) throw ContractError()
        items.forEach { it.checked() }
        return this
    }
}
