/*
 * Serializable body carrying a request id, encoded as request_id, and an access context.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoritesRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
)
