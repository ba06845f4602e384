/*
 * Wraps a FileController's confirmDelete as a no-argument function; invoke casts the held receiver
 * and calls it.
 */
package jp.pelveno.caramel

internal class ConfirmDeleteReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "confirmDelete",
    "confirmDelete()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).confirmDelete()
    }
}
