package jp.pelveno.caramel

/** Forwards dismissal to the sharing controller. */
private class DismissSharingAction(private val receiver: SharingController) : () -> Unit {
    /**
     * Holds no state of its own; each call reaches SharingController.dismiss.
     */
    override fun invoke() = receiver.dismiss()
}
