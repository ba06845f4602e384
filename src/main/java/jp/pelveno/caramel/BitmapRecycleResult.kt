/*
 * Disposable-effect result that recycles its bitmap, if any, when the effect is disposed.
 */
package jp.pelveno.caramel

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

private class BitmapRecycleResult(private val current: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        current?.recycle()
    }
}
