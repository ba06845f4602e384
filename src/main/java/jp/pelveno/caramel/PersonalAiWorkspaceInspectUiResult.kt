/*
 * Adapts the controller's inspectUiResult call into a plain no-argument function value.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceInspectUiResult(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.inspectUiResult()
    }
}
