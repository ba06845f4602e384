/*
 * Wraps a FileController's dismissPrompt as a no-argument function; invoke casts the held receiver
 * and calls it.
 */
package jp.pelveno.caramel

internal class DismissPromptReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "dismissPrompt",
    "dismissPrompt()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).dismissPrompt()
    }
}
