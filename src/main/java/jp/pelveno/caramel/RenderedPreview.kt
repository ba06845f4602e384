package jp.pelveno.caramel

import android.graphics.Bitmap

/**
 * Every field is optional; a default instance holds no bitmap, text or error and reports one page.
 */
private data class RenderedPreview(
    val bitmap: Bitmap? = null,
    val text: String? = null,
    val pages: Int = 1,
    val error: String? = null,
)
