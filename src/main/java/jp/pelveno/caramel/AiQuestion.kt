package jp.pelveno.caramel

import kotlinx.serialization.Serializable

/** A question the AI asks the user, with 2 to 8 answer options; saved with its message. */
@Serializable
data class AiQuestion(val id: String, val question: String, val options: List<String>)
