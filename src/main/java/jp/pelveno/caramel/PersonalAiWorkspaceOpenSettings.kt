/*
 * Wraps controller.openSettings() as a no-argument function; the menu variant makes the same call.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceOpenSettings(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.openSettings()
    }
}
