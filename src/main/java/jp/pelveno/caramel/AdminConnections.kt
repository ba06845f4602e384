/*
 * A serializable wrapper that holds AdminConnection entries under the JSON key items.
 */
package jp.pelveno.caramel

import kotlinx.serialization.Serializable

@Serializable
data class AdminConnections(
  val items: List<AdminConnection>,
)
