/*
 * Exposes the controller's current AI snapshot, which may be null, as a function value.
 */
package jp.pelveno.caramel

class AiSnapshotRef(private val controller: FileController) : () -> AiSnapshot? {
    override fun invoke(): AiSnapshot? = controller.aiSnapshot()
}
