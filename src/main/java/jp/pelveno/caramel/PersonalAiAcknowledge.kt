/*
 * Adapts the controller's acknowledge call into a plain no-argument function value.
 */
package jp.pelveno.caramel

class PersonalAiAcknowledge(private val controller: PersonalAiController) : () -> Unit {
    override fun invoke() {
        controller.acknowledge()
    }
}
