/*
 * Wraps a FileController's dismissShareLinks as a no-argument function; invoke casts the held
 * receiver to FileController and calls it.
 */
package jp.pelveno.caramel

internal class DismissShareLinksReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "dismissShareLinks",
    "dismissShareLinks()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).dismissShareLinks()
    }
}
