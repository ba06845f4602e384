/*
 * Wraps AuditController.resetFilters as a no-argument function value for callers.
 */
package jp.pelveno.caramel

internal class AuditResetFiltersAction(private val controller: AuditController) : () -> Unit {
    override fun invoke() = controller.resetFilters()
}
