/*
 * Wraps controller.confirmDelete() as a no-argument function, the same call as the non-menu
 * variant.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceConfirmDeleteMenu(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.confirmDelete()
    }
}
