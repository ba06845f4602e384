/*
 * Wraps a PersonalAiController's openSettings as a no-argument function; invoke casts the held
 * receiver to PersonalAiController and calls it.
 */
package jp.pelveno.caramel

internal class OpenPersonalAiSettingsReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    PersonalAiController::class.java,
    "openSettings",
    "openSettings()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as PersonalAiController).openSettings()
    }
}
