package jp.pelveno.caramel

/** Forwards refresh requests to the file controller. */
private class RefreshAction(private val receiver: FileController) : () -> Unit {
    /**
     * Holds no state; repeated calls each reach FileController.refresh.
     */
    override fun invoke() = receiver.refresh()
}
