/*
 * Classifies files into preview kinds by extension and MIME type, and turns HTML or SVG sources
 * into self-contained HTML pages. previewKind picks the kind. previewDocument accepts only HTML
 * and SVG, prunes the markup with jsoup, and hands the result to wrapDocument, which adds a
 * Content-Security-Policy meta tag and base styles. SVG markup, whether a whole file or inline svg
 * elements inside HTML, goes through safeSvg and is then base64-encoded into a data: URI used as
 * an img source. Both paths use the rasterData pattern to decide which image references survive.
 */
package jp.pelveno.caramel.preview

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist
import kotlin.text.Regex
import kotlin.text.RegexOption

fun previewKind(name: String, mimeType: String, androidFormats: Boolean = false): PreviewKind {
    val lower = name.lowercase()
    // A name without a dot gives an empty extension, so only the MIME type can decide.
    val extension = lower.substringAfterLast('.', "")
    // Parameters are dropped, so "Text/HTML; charset=utf-8" becomes "text/html".
    val mime = mimeType.lowercase().substringBefore(';').trim()
    if (extension in setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "docm", "xlsm", "pptm")) {
        return PreviewKind.UNSUPPORTED
    }
    return when {
        extension in setOf("html", "htm") || mime == "text/html" -> PreviewKind.HTML
        extension == "svg" || mime == "image/svg+xml" -> PreviewKind.SVG
        extension == "pdf" || mime == "application/pdf" -> PreviewKind.PDF
        extension in setOf("mp4", "m4v") || mime in setOf("video/mp4", "video/x-m4v") -> PreviewKind.VIDEO
        extension in setOf("mp3", "m4a", "wav") ||
            mime in setOf("audio/mpeg", "audio/mp4", "audio/x-m4a", "audio/wav", "audio/x-wav") -> PreviewKind.AUDIO
        extension in setOf("png", "jpg", "jpeg") || mime in setOf("image/png", "image/jpeg") ||
            androidFormats && mime.startsWith("image/") -> PreviewKind.IMAGE
        extension in setOf("txt", "md", "csv") || mime == "text/plain" ||
            androidFormats && (mime.startsWith("text/") || mime in setOf("application/json", "application/xml")) -> PreviewKind.TEXT
        else -> PreviewKind.UNSUPPORTED
    }
}

/**
 * At each step the file suffix is checked before the MIME type, and anything not recognised as
 * mp3, wav or m4a falls back to mp4; for example, clip.mov with video/quicktime returns "mp4".
 */
fun mediaExtension(name: String, mimeType: String): String {
    val lower = name.lowercase()
    val mime = mimeType.substringBefore(';').lowercase()
    return when {
        lower.endsWith(".mp3") || mime == "audio/mpeg" -> "mp3"
        lower.endsWith(".wav") || mime in setOf("audio/wav", "audio/x-wav") -> "wav"
        lower.endsWith(".m4a") || mime in setOf("audio/mp4", "audio/x-m4a") -> "m4a"
        else -> "mp4"
    }
}

/**
 * Decoding is strict, so malformed UTF-8 throws CharacterCodingException instead of being
 * replaced. A leading byte order mark is stripped from the decoded text.
 */
fun decodePreviewText(bytes: ByteArray): String = StandardCharsets.UTF_8
    .newDecoder()
    .onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT)
    .decode(ByteBuffer.wrap(bytes))
    .toString()
    .removePrefix("\uFEFF")

/**
 * Blocks scripts, frames, fonts, media, network connections, forms and base changes, and allows
 * only inline styles and data: images.
 */
private const val CSP =
    "default-src 'none'; script-src 'none'; style-src 'unsafe-inline'; " +
        "img-src data:; font-src 'none'; media-src 'none'; connect-src 'none'; " +
        "frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"

// Only inline base64 raster images are allowed as image sources.
private val rasterData = Regex("""data:image/(?:png|jpeg|gif|webp);base64,[A-Za-z0-9+/=\r\n]+""", RegexOption.IGNORE_CASE)

/**
 * The content is inserted verbatim into the body, so any pruning has to happen before this call.
 */
private fun wrapDocument(content: String): String =
    "<!doctype html><html><head><meta charset=\"utf-8\">" +
        "<meta http-equiv=\"Content-Security-Policy\" content=\"$CSP\">" +
        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
        "<style>html{background:white;color:#202124}body{margin:12px;overflow-wrap:anywhere;" +
        "font-family:sans-serif}img{max-width:100%;height:auto}table{max-width:100%}pre{white-space:pre-wrap}</style>" +
        "</head><body>$content</body></html>"

/**
 * Parses the source as XML and takes the first top-level element named svg, ignoring case,
 * throwing IllegalArgumentException if there is none. Elements outside the lowercase allow list
 * are removed together with their subtrees. Kept elements lose on* handlers, xml:base, src,
 * srcset, and any href that is not a fragment or a raster data URI.
 */
private fun safeSvg(source: String): String {
    val document = Jsoup.parse(source, "", Parser.xmlParser())
    val svg = document.children().firstOrNull { it.tagName().equals("svg", true) }
        ?: throw IllegalArgumentException("SVGとして読み取れません。")
    val allowedTags = setOf(
        "svg", "g", "path", "rect", "circle", "ellipse", "line", "polyline", "polygon", "text", "tspan",
        "defs", "symbol", "use", "clippath", "mask", "pattern", "marker", "lineargradient", "radialgradient",
        "stop", "filter", "fegaussianblur", "feoffset", "feblend", "fecolormatrix", "fecomponenttransfer",
        "fefuncr", "fefuncg", "fefuncb", "fefunca", "fecomposite", "femerge", "femergenode", "feflood",
        "femorphology", "feturbulence", "fedisplacementmap", "feconvolvematrix", "fediffuselighting",
        "fespecularlighting", "fedistantlight", "fepointlight", "fespotlight", "image", "style", "title", "desc",
    )
    // The element list is copied first so that removals do not disturb the iteration.
    svg.allElements.toList().forEach { element ->
        if (element.tagName().lowercase() !in allowedTags) {
            element.remove()
        } else {
            element.attributes().toList().forEach { attribute ->
                val name = attribute.key.lowercase()
                val value = attribute.value.trim()
                // href="#grad" is kept, while an http URL counts as external and is removed.
                val externalReference = name in setOf("href", "xlink:href") &&
                    !value.startsWith('#') && !rasterData.matches(value)
                if (name.startsWith("on") || name == "xml:base" || name in setOf("src", "srcset") || externalReference) {
                    element.removeAttr(attribute.key)
                }
            }
        }
    }
    // Sets the namespace on the root so the markup renders as SVG when loaded on its own from the
    // data URI.
    svg.attr("xmlns", "http://www.w3.org/2000/svg")
    return svg.outerHtml()
}

/**
 * The resulting URI is used both as the img src and as the key the HTML path checks against.
 */
private fun svgImage(source: String): String {
    val encoded = Base64.getEncoder().encodeToString(safeSvg(source).toByteArray(StandardCharsets.UTF_8))
    return "data:image/svg+xml;base64,$encoded"
}

/**
 * SVG input becomes a single img inside the wrapper. Kinds other than SVG and HTML throw
 * IllegalArgumentException.
 */
fun previewDocument(source: String, kind: PreviewKind): String = when (kind) {
    PreviewKind.SVG -> wrapDocument("<img alt=\"SVGのプレビュー\" src=\"${svgImage(source)}\">")
    PreviewKind.HTML -> {
        val document = Jsoup.parse(source)
        // Embedding, scripting and form elements are removed before any other rewriting.
        document.select(
            "script,iframe,frame,frameset,object,embed,applet,base,meta,link,form,input," +
                "button,textarea,select,foreignObject",
        ).remove()
        // Records the generated URIs, because rasterData does not match svg+xml and the img pass
        // would otherwise strip them.
        val svgImages = mutableSetOf<String>()
        document.select("svg").toList().forEach { svg ->
            val image = svgImage(svg.outerHtml())
            svgImages.add(image)
            svg.replaceWith(Element("img").attr("src", image).attr("alt", "SVG"))
        }
        // An img keeps its src only if it is a raster data URI or one of the SVG URIs generated
        // above. srcset is always dropped.
        document.select("img").forEach { image ->
            val source = image.attr("src").trim()
            if (!rasterData.matches(source) && source !in svgImages) {
                image.removeAttr("src")
            }
            image.removeAttr("srcset")
        }
        // Only in-page fragment links keep their href.
        document.select("a[href]").forEach { link ->
            val target = link.attr("href")
            if (!target.startsWith('#')) {
                link.removeAttr("href")
            }
        }
        // Style elements are moved into the body because only the body survives the cleaning step
        // below.
        document.head().select("style").toList().forEach { style ->
            document.body().prependChild(style)
        }
        // Extends the relaxed list with layout tags and with class, id and style on every element.
        // It limits img src to data: and a href to "#".
        val safelist = Safelist.relaxed()
            .addTags("style", "div", "span", "section", "article", "header", "footer", "main", "nav", "figure", "figcaption")
            .addAttributes(":all", "class", "id", "style")
            .removeProtocols("img", "src", "http", "https")
            .addProtocols("img", "src", "data")
            .removeProtocols("a", "href", "ftp", "http", "https", "mailto")
            .addProtocols("a", "href", "#")
            .preserveRelativeLinks(true)
        // Cleaner builds a new document from the body alone, so anything left in the head is
        // discarded.
        val cleaned = Cleaner(safelist).clean(document).body().html()
        wrapDocument(cleaned)
    }
    else -> throw IllegalArgumentException("Failed requirement.")
}
