/*
 * Exposes the controller's refresh as a plain function value.
 */
package jp.pelveno.caramel

internal class RefreshRef(private val controller: FileController) : () -> Unit {
    override fun invoke() = controller.refresh()
}
