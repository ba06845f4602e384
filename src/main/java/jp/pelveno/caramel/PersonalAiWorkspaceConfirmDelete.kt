/*
 * Wraps controller.confirmDelete() as a no-argument function; the menu variant makes the same
 * call.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceConfirmDelete(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.confirmDelete()
    }
}
