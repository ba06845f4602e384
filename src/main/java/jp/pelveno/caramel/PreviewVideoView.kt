/*
 * Letterboxes a SurfaceView inside a black frame. The view's own size changes and the video size
 * reported through videoSize both recompute the surface size from the stored aspect ratio, and the
 * surface stays centred.
 */
package jp.pelveno.caramel

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import kotlin.math.min

/** Keeps the surface at the video's aspect ratio within the available space. */
internal class PreviewVideoView(context: Context) : FrameLayout(context) {
    val surface = SurfaceView(context)
    /**
     * The ratio stays at 16:9 until videoSize reports valid dimensions.
     */
    private var ratio = 16.0 / 9.0

    init {
        setBackgroundColor(android.graphics.Color.BLACK)
        // The 1×1 placeholder is replaced once resize runs with a known size.
        addView(surface, LayoutParams(1, 1, Gravity.CENTER))
    }

    fun videoSize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        ratio = width.toDouble() / height
        resize()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resize()
    }

    private fun resize() {
        // Before layout the view has no size, so there is nothing to fit yet.
        if (width <= 0 || height <= 0) return
        // For example, a 1080×1920 frame with a 16:9 ratio gives min(1080, 3413) = 1080 wide and
        // 607 high.
        val outputWidth = min(width.toDouble(), height * ratio).toInt().coerceAtLeast(1)
        val outputHeight = (outputWidth / ratio).toInt().coerceAtLeast(1)
        surface.layoutParams = LayoutParams(outputWidth, outputHeight, Gravity.CENTER)
    }
}
