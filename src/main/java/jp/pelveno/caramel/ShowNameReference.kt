/*
 * Wraps a FileController's showName as a (String, Entry?) function; invoke casts the held receiver
 * and passes both on, a null entry included.
 */
package jp.pelveno.caramel

internal class ShowNameReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    2,
    receiver,
    FileController::class.java,
    "showName",
    "showName(Ljava/lang/String;Ljp/pelveno/caramel/Entry;)V",
    0,
), (kotlin.String, Entry?) -> Any? {
    override fun invoke(p0: kotlin.String, p1: Entry?): Unit {
        (this.receiver as FileController).showName(p0, p1)
    }
}
