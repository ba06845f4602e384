/*
 * Carries five string identifiers, which can be turned into JSON either through
 * kotlinx.serialization or as a hand-built org.json object.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** Account, connection and scope identifiers; [json] uses the same keys as the serialized form. */
@Serializable
public data class AccessContext(
    @SerialName("account_id") val accountId: String,
    @SerialName("connection_id") val connectionId: String,
    @SerialName("scope_id") val scopeId: String,
    @SerialName("connection_generation") val connectionGeneration: String,
    @SerialName("assignment_generation") val assignmentGeneration: String
) {
    fun json(): JSONObject = JSONObject()
        .put("account_id", accountId)
        .put("connection_id", connectionId)
        .put("scope_id", scopeId)
        .put("connection_generation", connectionGeneration)
        .put("assignment_generation", assignmentGeneration)
}
