/*
 * Wraps a MainActivity's saveEntry as a function of one Entry; invoke casts the held receiver and
 * forwards the entry.
 */
package jp.pelveno.caramel

internal class SaveEntryReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "saveEntry",
    "saveEntry(Ljp/pelveno/caramel/Entry;)V",
    0,
), (Entry) -> Any? {
    override fun invoke(p0: Entry): Unit {
        (this.receiver as MainActivity).saveEntry(p0)
    }
}
