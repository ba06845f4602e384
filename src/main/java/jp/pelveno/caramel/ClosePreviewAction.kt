package jp.pelveno.caramel

/** Forwards preview dismissal to the file controller. */
private class ClosePreviewAction(private val receiver: FileController) : () -> Unit {
    /**
     * Each call reaches FileController.closePreview; nothing is cached here.
     */
    override fun invoke() = receiver.closePreview()
}
