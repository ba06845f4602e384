/*
 * Wraps a FileController's retryDestination as a no-argument function; a receiver of another type
 * fails with ClassCastException on invoke.
 */
package jp.pelveno.caramel

internal class RetryDestinationReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "retryDestination",
    "retryDestination()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).retryDestination()
    }
}
