/*
 * Serializable record of one AI operation, which starts as "running" with a random id and the
 * current time.
 */
package jp.pelveno.caramel

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AiOperation(
  val id: String = UUID.randomUUID().toString(),
  val name: String,
  val status: String = "running",
  val summary: String = "",
  val target: String = "",
  val startedAt: Long = System.currentTimeMillis(),
  val endedAt: Long? = null
)
