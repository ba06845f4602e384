/*
 * Wraps a FileController's confirmDestination as a one-String function; invoke casts the held
 * receiver and passes the string on unchanged.
 */
package jp.pelveno.caramel

internal class ConfirmDestinationReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    FileController::class.java,
    "confirmDestination",
    "confirmDestination(Ljava/lang/String;)V",
    0,
), (kotlin.String) -> Any? {
    override fun invoke(p0: kotlin.String): Unit {
        (this.receiver as FileController).confirmDestination(p0)
    }
}
