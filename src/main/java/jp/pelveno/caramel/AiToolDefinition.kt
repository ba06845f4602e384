package jp.pelveno.caramel

import kotlinx.serialization.json.JsonObject

/** A tool offered to the model, with the JSON schema of its arguments. */
data class AiToolDefinition(val name: String, val description: String, val inputSchema: JsonObject)
