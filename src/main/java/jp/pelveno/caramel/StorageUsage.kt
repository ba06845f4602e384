/*
 * Holds a serializable storage usage record tied to a request and access context; usage figures
 * default to null when absent.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class StorageUsage(@SerialName("schema_version") val schema: Int, @SerialName("request_id") val requestId: String, val context: AccessContext, val used: Long? = null, val total: Long? = null, val free: Long? = null)
