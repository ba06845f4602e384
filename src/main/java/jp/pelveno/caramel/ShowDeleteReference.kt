/*
 * Wraps a FileController's showDelete as a function of one Entry; invoke casts the held receiver
 * and forwards the entry.
 */
package jp.pelveno.caramel

internal class ShowDeleteReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    FileController::class.java,
    "showDelete",
    "showDelete(Ljp/pelveno/caramel/Entry;)V",
    0,
), (Entry) -> Any? {
    override fun invoke(p0: Entry): Unit {
        (this.receiver as FileController).showDelete(p0)
    }
}
