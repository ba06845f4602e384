/*
 * Checks that previewDocument keeps an HTML page's text, styles and in-page links, while it drops
 * scripts, event handlers and outside addresses and adds a Content-Security-Policy. It also checks
 * that previewKind decides by file name before MIME type.
 */
package jp.pelveno.caramel.preview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PreviewDocumentTest {
    @Test
    fun htmlPreviewKeepsContentAndDropsWhatCouldLoadOrRun() {
        val html = previewDocument(
            """<html><head><style>p{color:red}</style><script>alert(1)</script></head><body>
              <p onclick="x()">本文</p><img src="https://tracker.example/a.png"><a href="https://x.example">外</a>
              <a href="#top">内</a><svg><circle r="4" onload="y()"/></svg></body></html>""",
            PreviewKind.HTML,
        )
        assertTrue(html.contains("本文") && html.contains("Content-Security-Policy"))
        assertTrue(html.contains("p{color:red}") && html.contains("href=\"#top\""))
        // The inline svg survives only as a base64 data URI, and its onload handler is gone.
        assertTrue(html.contains("src=\"data:image/svg+xml;base64,"))
        listOf("<script", "onclick", "tracker.example", "x.example", "onload").forEach {
            assertFalse(it, html.contains(it))
        }
    }

    @Test
    fun kindsFollowNameBeforeMime() {
        // The .docx name makes it unsupported even though the MIME type is text/plain.
        assertEquals(PreviewKind.UNSUPPORTED, previewKind("report.docx", "text/plain"))
        assertEquals(PreviewKind.SVG, previewKind("a.bin", "image/svg+xml", androidFormats = true))
        assertEquals(PreviewKind.IMAGE, previewKind("a.webp", "image/webp", androidFormats = true))
        // WebP is a previewable image only when androidFormats is set.
        assertEquals(PreviewKind.UNSUPPORTED, previewKind("a.webp", "image/webp"))
    }
}
