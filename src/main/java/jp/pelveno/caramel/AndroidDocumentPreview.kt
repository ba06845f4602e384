package jp.pelveno.caramel

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows a preview document (already sanitised by previewDocument) in a WebView with scripts, file
 * and content access and every network load turned off.
 */
@Composable
fun AndroidDocumentPreview(document: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.blockNetworkLoads = true
                // Link taps stay inside the view instead of starting a browser.
                webViewClient = WebViewClient()
                loadDataWithBaseURL(null, document, "text/html", "utf-8", null)
            }
        },
        modifier = modifier,
        onRelease = WebView::destroy,
    )
}
