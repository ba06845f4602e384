/*
 * A serializable connection ID and generation pair, read from the snake_case JSON keys.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminConnection(
  @SerialName("connection_id") val connectionId: String,
  @SerialName("connection_generation") val connectionGeneration: String,
)
