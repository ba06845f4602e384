/*
 * Adapts the controller's dismiss call into a plain no-argument function value.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceDismiss(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
