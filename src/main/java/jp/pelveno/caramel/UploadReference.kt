/*
 * Wraps a MainActivity's upload as a no-argument function; invoke casts the held receiver and
 * calls it.
 */
package jp.pelveno.caramel

internal class UploadReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "upload",
    "upload()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as MainActivity).upload()
    }
}
