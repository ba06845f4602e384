/*
 * Wraps AuditController.apply as a no-argument function value for callers.
 */
package jp.pelveno.caramel

internal class AuditApplyAction(private val controller: AuditController) : () -> Unit {
    override fun invoke() = controller.apply()
}
