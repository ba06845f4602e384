/*
 * Wraps controller.cancel() as a no-argument function, the same call the plain and sheet variants
 * make.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceCancelDialog(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.cancel()
    }
}
