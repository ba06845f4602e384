/*
 * Adapts the controller's manageUsage call into a plain no-argument function value.
 */
package jp.pelveno.caramel

class PersonalAiManageUsage(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.manageUsage()
    }
}
