package jp.pelveno.caramel

import android.content.Intent

/** Starts the install intent, then clears the offered update. */
internal class WithResumedAction(
    private val activity: MainActivity,
    private val confirmation: Intent,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(confirmation)
        // Reached only if startActivity did not throw, so a failed launch keeps the update
        // offered.
        activity.availableUpdate = null
    }
}
