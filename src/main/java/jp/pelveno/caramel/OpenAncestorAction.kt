package jp.pelveno.caramel

/** Forwards ancestor navigation to the file controller. */
private class OpenAncestorAction(private val receiver: FileController) : (String) -> Unit {
    /**
     * The path string is passed through without any checks.
     */
    override fun invoke(path: String) = receiver.openAncestor(path)
}
