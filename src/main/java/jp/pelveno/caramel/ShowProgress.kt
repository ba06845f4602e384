/*
 * Sets the progress label, where null clears it, unless the epoch is stale.
 */
package jp.pelveno.caramel

private fun FileController.showProgress(epoch: Int, label: String?) {
    if (epoch == generation) {
        screen = screen.copy(progress = label)
    }
}
