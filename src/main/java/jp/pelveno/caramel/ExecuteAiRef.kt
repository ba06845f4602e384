/*
 * Forwards an AI request object to the controller and returns the controller's JSON result.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class ExecuteAiRef(private val controller: FileController) : (JsonObject) -> JsonElement {
    override fun invoke(request: JsonObject): JsonElement = controller.executeAi(request)
}
