package jp.pelveno.caramel

/** Forwards parent navigation to the file controller. */
private class BackAction(private val receiver: FileController) : () -> Unit {
    /**
     * Navigation handling is left wholly to FileController.back.
     */
    override fun invoke() = receiver.back()
}
