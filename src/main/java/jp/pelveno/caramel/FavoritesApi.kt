/*
 * Implements FavoritesTransport over CaramelApi. Each call sends a JSON request with a fresh
 * random UUID, decodes a FavoritesResponse, and passes it through checked against that request
 * before returning the folder list. set also verifies that the returned list reflects the
 * requested change.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class FavoritesApi(private val api: CaramelApi) : FavoritesTransport {
    override fun read(context: AccessContext, token: String): List<FavoriteFolder> {
        val request = FavoritesRequest(UUID.randomUUID().toString(), context)
        val body = api.post("/v1/favorites/list", wireJson.encodeToString(request), token, 768 * 1024)
        return wireJson.decodeFromString<FavoritesResponse>(body).checked(request).items
    }

    override fun set(
        context: AccessContext,
        favorite: FavoriteFolder,
        saved: Boolean,
        token: String,
    ): List<FavoriteFolder> {
        favorite.checked()
        val request = FavoriteSetRequest(
            requestId = UUID.randomUUID().toString(),
            context = context,
            folderId = favorite.folderId,
            path = favorite.path,
            saved = saved,
        )
        val body = api.post("/v1/favorites/set", wireJson.encodeToString(request), token, 768 * 1024)
        // Rebuilds a FavoritesRequest with the set request's id and context so the reply goes
        // through the same check that read uses.
        val response = wireJson.decodeFromString<FavoritesResponse>(body).checked(
            FavoritesRequest(request.requestId, context),
        )
        // The reply must hold exactly the saved folder, or no entry for it once removed.
        val matching = response.items.filter { it.folderId == favorite.folderId }
        val confirmed = matching.singleOrNull()
        // For example, saving folder A fails unless exactly one A entry equals favorite, and two A
        // entries make confirmed null and fail. Removal fails only when exactly one A entry
        // remains.
        if ((saved && confirmed != favorite) || (!saved && confirmed != null)) {
            throw ContractError()
        }
        return response.items
    }
}
