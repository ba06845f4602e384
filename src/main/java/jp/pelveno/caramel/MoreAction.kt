package jp.pelveno.caramel

/** Forwards requests for more entries to the file controller. */
private class MoreAction(private val receiver: FileController) : () -> Unit {
    /**
     * Holds no state; repeated calls each reach FileController.more.
     */
    override fun invoke() = receiver.more()
}
