package jp.pelveno.caramel

/** Forwards destination ancestor selection to the file controller. */
private class DestinationAncestorAction(private val receiver: FileController) : (String) -> Unit {
    /**
     * The path string is passed through without any checks.
     */
    override fun invoke(path: String) = receiver.destinationAncestor(path)
}
