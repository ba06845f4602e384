/*
 * A serializable access rule. For each bit, mask and permissions together encode one of three
 * choices: choice reads it and choose writes it into a copy.
 */
package jp.pelveno.caramel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AclRule(
  val type: String,
  val id: String,
  val mask: Int,
  val permissions: Int,
  @SerialName("display_name") val displayName: String = id,
) {
  /**
   * Returns 0 if the bit is unmasked, 1 if masked and permitted, and 2 if masked but denied.
   */
  fun choice(bit: Int): Int = when {
    mask and bit == 0 -> 0
    permissions and bit != 0 -> 1
    else -> 2
  }

  fun choose(bit: Int, choice: Int): AclRule = copy(
    mask = if (choice == 0) mask and bit.inv() else mask or bit,
    permissions = if (choice == 1) permissions or bit else permissions and bit.inv(),
  )
}
