package jp.pelveno.caramel

/** Forwards entry saves to the activity. */
private class SaveEntryAction(
    private val receiver: MainActivity,
) : (Entry) -> Unit {
    /**
     * The entry is passed unchanged to MainActivity.saveEntry.
     */
    override fun invoke(entry: Entry) = receiver.saveEntry(entry)
}
