/*
 * Wraps controller.cancel() as a no-argument function, the same call the plain and dialog variants
 * make.
 */
package jp.pelveno.caramel

class PersonalAiWorkspaceCancelSheet(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.cancel()
    }
}
