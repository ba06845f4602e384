/*
 * Wraps controller.openSettings() as a no-argument function, the same call as the non-menu
 * variant.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceOpenSettingsMenu(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.openSettings()
    }
}
