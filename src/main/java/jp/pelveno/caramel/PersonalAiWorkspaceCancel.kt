/*
 * Wraps controller.cancel() as a no-argument function; the dialog and sheet variants make the same
 * call.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceCancel(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.cancel()
    }
}
