package jp.pelveno.caramel

import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.Json
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * A document's raw bytes together with its file extension and MIME type.
 */
data class AiDocument(val bytes: ByteArray, val extension: String, val mime: String)

/**
 * Makes the document that create_document asks for. PDF pages come from [renderPdf]; Word and Excel
 * files are written with Apache POI (one paragraph per line; one row per line, cells split at tabs
 * or commas); the other formats are the content as UTF-8 text, JSON and SVG checked first.
 */
fun createAiDocument(format: String, title: String, content: String, renderPdf: (String, String) -> ByteArray): AiDocument {
    require(content.length <= 1_000_000) { "資料の本文が上限を超えています。" }
    fun text(extension: String, mime: String) = AiDocument(content.toByteArray(), extension, mime)
    return when (format) {
        "pdf" -> AiDocument(renderPdf(title, content), "pdf", "application/pdf")
        "docx" -> XWPFDocument().use { document ->
            document.createParagraph().createRun().apply { isBold = true; setText(title) }
            content.lines().forEach { document.createParagraph().createRun().setText(it) }
            AiDocument(ByteArrayOutputStream().also(document::write).toByteArray(), "docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        }
        "xlsx" -> XSSFWorkbook().use { book ->
            val sheet = book.createSheet(title.replace(Regex("[\\\\/:*?\\[\\]]"), "_").take(31).ifBlank { "Sheet1" })
            content.lines().forEachIndexed { index, line ->
                val row = sheet.createRow(index)
                val cells = if ('\t' in line) line.split('\t') else line.split(',').map { it.trim().removeSurrounding("\"") }
                cells.forEachIndexed { column, value -> row.createCell(column).setCellValue(value) }
            }
            AiDocument(ByteArrayOutputStream().also(book::write).toByteArray(), "xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        }
        "txt" -> text("txt", "text/plain")
        "md" -> text("md", "text/markdown")
        "csv" -> text("csv", "text/csv")
        "html" -> text("html", "text/html")
        "json" -> text("json", "application/json").also { Json.parseToJsonElement(content) }
        "svg" -> text("svg", "image/svg+xml").also {
            require(Jsoup.parse(content, "", Parser.xmlParser()).children().any { it.tagName().equals("svg", true) }) {
                "SVGとして読み取れません。"
            }
        }
        else -> throw IllegalArgumentException("資料の形式はpdf/xlsx/docx/txt/md/csv/json/html/svgです。")
    }
}

/**
 * The title, a blank line and the content, wrapped to the A4 text width of renderPdf (519 pt at
 * 11 pt type): wide (CJK and full-width) characters count 11 pt, others 6 pt.
 */
fun aiDocumentLines(title: String, content: String): List<String> {
    val lines = mutableListOf<String>()
    (listOf(title, "") + content.lines()).forEach { paragraph ->
        var line = StringBuilder()
        var width = 0
        paragraph.forEach { char ->
            val advance = if (char.code >= 0x2E80) 11 else 6
            if (width + advance > 519 && line.isNotEmpty()) {
                lines += line.toString()
                line = StringBuilder()
                width = 0
            }
            line.append(char)
            width += advance
        }
        lines += line.toString()
    }
    return lines
}
