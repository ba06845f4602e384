/*
 * Wraps AuditController.dismiss as a no-argument function value for callers.
 */
package jp.pelveno.caramel

internal class AuditDismissAction(private val controller: AuditController) : () -> Unit {
    override fun invoke() = controller.dismiss()
}
