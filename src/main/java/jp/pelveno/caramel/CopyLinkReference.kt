/*
 * Wraps a MainActivity's copyLink as a one-String function; invoke casts the held receiver to
 * MainActivity and forwards the string.
 */
package jp.pelveno.caramel

internal class CopyLinkReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "copyLink",
    "copyLink(Ljava/lang/String;)V",
    0,
), (kotlin.String) -> Any? {
    override fun invoke(p0: kotlin.String): Unit {
        (this.receiver as MainActivity).copyLink(p0)
    }
}
