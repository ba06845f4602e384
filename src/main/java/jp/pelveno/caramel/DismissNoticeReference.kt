/*
 * Wraps a FileController's dismissNotice as a function of one Long; invoke casts the held receiver
 * and forwards that Long.
 */
package jp.pelveno.caramel

internal class DismissNoticeReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    FileController::class.java,
    "dismissNotice",
    "dismissNotice(J)V",
    0,
), (kotlin.Long) -> Any? {
    override fun invoke(p0: kotlin.Long): Unit {
        (this.receiver as FileController).dismissNotice(p0)
    }
}
