/*
 * Forwards the received Boolean unchanged to the controller's chooseWeb, as a one-argument
 * function.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceChooseWeb(private val controller: PersonalAiController) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        controller.chooseWeb(value)
    }
}
