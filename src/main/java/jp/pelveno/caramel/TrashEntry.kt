/*
 * Holds one deleted item decoded from JSON, mapping snake_case keys to shorter property names.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The name property has no SerialName, so its JSON key stays name.
 */
@Serializable
data class TrashEntry(
    @SerialName("trash_id") val id: String, val name: String,
    @SerialName("original_location") val location: String,
    @SerialName("deleted_at") val deletedAt: String,
    @SerialName("item_token") val token: String,
    @SerialName("can_operate") val canOperate: Boolean)
