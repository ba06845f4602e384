/*
 * Wraps a FileController's destinationBack as a no-argument function; invoke casts the held
 * receiver and calls it.
 */
package jp.pelveno.caramel

internal class DestinationBackReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "destinationBack",
    "destinationBack()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).destinationBack()
    }
}
