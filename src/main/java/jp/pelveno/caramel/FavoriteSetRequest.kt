/*
 * Serializable body asking to save or unsave one favorite folder, sent with snake_case wire names
 * for the request and folder ids.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FavoriteSetRequest(
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    @SerialName("folder_id") val folderId: String,
    val path: List<String>,
    val saved: Boolean,
)
