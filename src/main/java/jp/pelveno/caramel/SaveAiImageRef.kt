/*
 * Forwards the saving of an AI image, with its text, completion callback and message reporter, to
 * the controller and returns its JSON result.
 */
package jp.pelveno.caramel

import kotlinx.serialization.json.JsonElement

internal class SaveAiImageRef(private val controller: FileController) :
    (AiSnapshot, AiImage, String, () -> Unit, (String) -> Unit) -> JsonElement {
    override fun invoke(
        snapshot: AiSnapshot,
        image: AiImage,
        text: String,
        done: () -> Unit,
        report: (String) -> Unit,
    ): JsonElement = controller.saveAiImage(snapshot, image, text, done, report)
}
