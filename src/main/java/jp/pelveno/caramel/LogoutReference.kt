/*
 * Wraps a MainActivity's logout as a no-argument function; invoke casts the held receiver and
 * calls it.
 */
package jp.pelveno.caramel

internal class LogoutReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "logout",
    "logout()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as MainActivity).logout()
    }
}
