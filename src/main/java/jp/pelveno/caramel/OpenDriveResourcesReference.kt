/*
 * Wraps a DriveResourcesController's open as a no-argument function; invoke casts the held
 * receiver and calls it.
 */
package jp.pelveno.caramel

internal class OpenDriveResourcesReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    DriveResourcesController::class.java,
    "open",
    "open()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as DriveResourcesController).open()
    }
}
