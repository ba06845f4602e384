/*
 * Checks that text pulled from zipped office documents keeps cell values and headings but drops
 * the phonetic readings stored beside them. zip builds an archive in memory from path and text
 * pairs, and text wraps those bytes in an AiAttachment, runs inspectAiFile on them and returns the
 * "text" field of the result.
 */
package jp.pelveno.caramel

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class AiFilesTest {
    /**
     * Each pair becomes one entry holding the string's UTF-8 bytes; use closes the
     * ZipOutputStream, which writes the archive's directory before the bytes are read.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> entries.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()) } }
    }.toByteArray()

    /**
     * The mime is application/zip for every name; the options are an empty JSON object, the second
     * callback does nothing, and the third throws "native", so any call to it fails the test.
     */
    private fun text(name: String, bytes: ByteArray) = inspectAiFile(AiAttachment(name = name, mime = "application/zip", bytes = bytes).source(),
        JsonObject(emptyMap()), {}, { _, _, _ -> error("native") }).data.getValue("text").jsonPrimitive.content

    @Test fun officeTextKeepsHeadingsAndLeavesOutReadings() {
        // A1 is a shared-string cell whose value 0 points at the first si of sharedStrings, and B1
        // holds inline text; both carry rPh readings that must not reach the output.
        val sheet = """<worksheet><sheetData><row r="1"><c r="A1" t="s"><v>0</v></c>""" +
            """<c r="B1" t="inlineStr"><is><t>東京</t><rPh sb="0" eb="2"><t>トウキョウ</t></rPh></is></c></row></sheetData></worksheet>"""
        val strings = """<sst><si><r><t>漢字</t></r><rPh sb="0" eb="2"><t>カンジ</t></rPh></si></sst>"""
        assertEquals("[xl/worksheets/sheet1.xml]\nA1:漢字\tB1:東京",
            text("表.xlsx", zip("xl/worksheets/sheet1.xml" to sheet, "xl/sharedStrings.xml" to strings)))
        val content = """<office:document-content><office:body><office:text><text:h text:outline-level="1">見出し</text:h>""" +
            """<text:p>本文</text:p></office:text></office:body></office:document-content>"""
        // The ODT heading and paragraph each become one line, with no sheet path in front.
        assertEquals("見出し\n本文", text("文書.odt", zip("content.xml" to content)))
    }
}
