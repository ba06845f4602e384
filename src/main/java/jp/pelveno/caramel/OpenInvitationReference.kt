/*
 * Wraps an InvitationController's open as a no-argument function; invoke casts the held receiver
 * and calls it.
 */
package jp.pelveno.caramel

internal class OpenInvitationReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    InvitationController::class.java,
    "open",
    "open()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as InvitationController).open()
    }
}
