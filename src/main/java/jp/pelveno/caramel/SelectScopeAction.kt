package jp.pelveno.caramel

/** Forwards scope selection to the file controller. */
private class SelectScopeAction(private val receiver: FileController) : (DriveScope) -> Unit {
    /**
     * The chosen scope goes straight to FileController.selectScope without checks.
     */
    override fun invoke(scope: DriveScope) = receiver.selectScope(scope)
}
