/*
 * Wraps a SharingController's open as a function of one Entry; invoke casts the held receiver and
 * forwards the entry.
 */
package jp.pelveno.caramel

internal class OpenSharingReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    SharingController::class.java,
    "open",
    "open(Ljp/pelveno/caramel/Entry;)V",
    0,
), (Entry) -> Any? {
    override fun invoke(p0: Entry): Unit {
        (this.receiver as SharingController).open(p0)
    }
}
