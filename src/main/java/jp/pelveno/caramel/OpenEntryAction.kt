package jp.pelveno.caramel

/** Forwards entry activation to the activity. */
private class OpenEntryAction(private val receiver: MainActivity) : (Entry) -> Unit {
    /**
     * Goes through the activity rather than FileController.
     */
    override fun invoke(entry: Entry) = receiver.openEntry(entry)
}
