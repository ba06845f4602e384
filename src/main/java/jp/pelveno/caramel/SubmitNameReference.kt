/*
 * Wraps a FileController's submitName as a one-String function; invoke casts the held receiver to
 * FileController and forwards the string.
 */
package jp.pelveno.caramel

internal class SubmitNameReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    FileController::class.java,
    "submitName",
    "submitName(Ljava/lang/String;)V",
    0,
), (kotlin.String) -> Any? {
    override fun invoke(p0: kotlin.String): Unit {
        (this.receiver as FileController).submitName(p0)
    }
}
