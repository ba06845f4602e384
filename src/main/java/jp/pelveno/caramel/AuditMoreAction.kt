/*
 * Wraps AuditController.more as a no-argument function value for callers.
 */
package jp.pelveno.caramel

internal class AuditMoreAction(private val controller: AuditController) : () -> Unit {
    override fun invoke() = controller.more()
}
