package jp.pelveno.caramel

/** Forwards selection changes to the file controller. */
private class ToggleSelectionAction(private val receiver: FileController) : (Entry) -> Unit {
    /**
     * The entry is forwarded as is; selection state stays in FileController.
     */
    override fun invoke(entry: Entry) = receiver.toggleSelection(entry)
}
