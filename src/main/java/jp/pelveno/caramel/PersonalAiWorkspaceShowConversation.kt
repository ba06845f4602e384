/*
 * Adapts the controller's showConversation call into a plain no-argument function value.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceShowConversation(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.showConversation()
    }
}
