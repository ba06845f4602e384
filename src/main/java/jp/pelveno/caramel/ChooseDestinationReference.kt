/*
 * Passes FileController.chooseDestination as an (Entry, String) function: invoke casts the held
 * receiver to FileController and forwards both arguments in order.
 */
package jp.pelveno.caramel

internal class ChooseDestinationReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    FileController::class.java,
    "chooseDestination",
    "chooseDestination(Ljp/pelveno/caramel/Entry;Ljava/lang/String;)V",
    0,
), (Entry, kotlin.String) -> Any? {
    override fun invoke(p0: Entry, p1: kotlin.String): Unit {
        (this.receiver as FileController).chooseDestination(p0, p1)
    }
}
