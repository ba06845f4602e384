/*
 * Holds one page of trash entries with request metadata.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * next has no default, so the next_cursor key must be present, though it may be null.
 */
@Serializable
data class TrashPage(
    @SerialName("schema_version") val schema: Int,
    @SerialName("request_id") val requestId: String,
    val context: AccessContext,
    val items: List<TrashEntry>,
    val snapshot: String, val total: Int, @SerialName("next_cursor") val next: String?)
