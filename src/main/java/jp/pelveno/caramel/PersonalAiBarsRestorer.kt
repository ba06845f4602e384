/*
 * Disposal result that puts back the light-appearance flags for the status and navigation bars
 * that were saved before they changed.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class PersonalAiBarsRestorer(
    private val previousStatus: Boolean?,
    private val bars: WindowInsetsControllerCompat,
    private val previousNavigation: Boolean?
) : DisposableEffectResult {
    override fun dispose() {
        // A null saved value leaves that bar's current appearance untouched, so each bar is
        // restored independently.
        previousStatus?.let { bars.isAppearanceLightStatusBars = it }
        previousNavigation?.let { bars.isAppearanceLightNavigationBars = it }
    }
}
