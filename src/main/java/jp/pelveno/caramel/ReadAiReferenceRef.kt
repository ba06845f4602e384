/*
 * Routes the reading of a named AI reference image from a snapshot to the controller.
 */
package jp.pelveno.caramel

internal class ReadAiReferenceRef(private val controller: FileController) :
    (AiSnapshot, String, () -> Unit) -> AiReferenceImage {
    override fun invoke(snapshot: AiSnapshot, name: String, done: () -> Unit): AiReferenceImage =
        controller.readAiReference(snapshot, name, done)
}
