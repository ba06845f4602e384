/*
 * Routes a named AI settings action, its JSON parameters and its completion callback to the
 * controller, returning the controller's JSON result.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal class RunAiSettingsActionRef(private val controller: FileController) :
    (String, JsonObject, () -> Unit) -> JsonElement {
    override fun invoke(action: String, params: JsonObject, done: () -> Unit): JsonElement =
        controller.runAiSettingsAction(action, params, done)
}
