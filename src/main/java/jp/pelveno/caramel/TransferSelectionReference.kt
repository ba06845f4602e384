/*
 * Wraps a FileController's transferSelection as a one-String function; invoke casts the held
 * receiver to FileController and passes the string on unchanged.
 */
package jp.pelveno.caramel

internal class TransferSelectionReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    FileController::class.java,
    "transferSelection",
    "transferSelection(Ljava/lang/String;)V",
    0,
), (kotlin.String) -> Any? {
    override fun invoke(p0: kotlin.String): Unit {
        (this.receiver as FileController).transferSelection(p0)
    }
}
