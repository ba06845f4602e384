/*
 * Wraps a FileController's clearSelection as a no-argument function; invoke casts the held
 * receiver and calls it.
 */
package jp.pelveno.caramel

internal class ClearSelectionReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "clearSelection",
    "clearSelection()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).clearSelection()
    }
}
