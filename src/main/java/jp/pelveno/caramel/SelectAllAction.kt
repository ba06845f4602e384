package jp.pelveno.caramel

/** Forwards select-all to the file controller. */
private class SelectAllAction(private val receiver: FileController) : () -> Unit {
    /**
     * Holds no selection state; FileController.selectAll decides what gets selected.
     */
    override fun invoke() = receiver.selectAll()
}
