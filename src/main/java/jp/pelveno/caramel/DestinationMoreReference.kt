/*
 * Wraps a FileController's destinationMore as a no-argument function; invoke casts the held
 * receiver and calls it.
 */
package jp.pelveno.caramel

internal class DestinationMoreReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "destinationMore",
    "destinationMore()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).destinationMore()
    }
}
