/*
 * Wraps a FileController's deleteSelection as a no-argument function; invoke casts the held
 * receiver and calls it.
 */
package jp.pelveno.caramel

internal class DeleteSelectionReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "deleteSelection",
    "deleteSelection()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).deleteSelection()
    }
}
