package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

/** One call of a tool by the model. */
data class AiToolCall(val id: String, val name: String, val arguments: JsonObject)
