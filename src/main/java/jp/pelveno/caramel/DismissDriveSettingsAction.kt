package jp.pelveno.caramel

/** Forwards dismissal to the Drive settings controller. */
private class DismissDriveSettingsAction(
    private val receiver: DriveSettingsController,
) : () -> Unit {
    /**
     * Holds no state of its own; each call reaches DriveSettingsController.dismiss.
     */
    override fun invoke() = receiver.dismiss()
}
