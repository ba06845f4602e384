/*
 * Part of the stand-in for the Caramel API server (see CaramelStubServer): the seeded drive, with
 * folders and a file of each preview kind, made here by code.
 */
package jp.pelveno.caramel.stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater

object StubContent {
    fun mime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "txt" -> "text/plain"
        "md" -> "text/markdown"
        "csv" -> "text/csv"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        "html", "htm" -> "text/html"
        "svg" -> "image/svg+xml"
        "wav" -> "audio/wav"
        "mp3" -> "audio/mpeg"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    fun seed(drive: StubDrive) {
        drive.add(drive.root, "はじめに.txt", "file", "Caramelへようこそ。\n".toByteArray(), "text/plain")
        val papers = drive.folder(listOf("資料"))
        fun file(folder: StubNode, name: String, bytes: ByteArray) = drive.add(folder, name, "file", bytes, mime(name))
        file(papers, "議事録.txt", "第1回 定例会議\n・予算の確認\n・次回の日程\n".toByteArray())
        file(papers, "メモ.md", "# メモ\n\n- 牛乳\n- **卵**\n".toByteArray())
        file(papers, "予算.csv", "項目,金額\n機材,120000\n交通費,8000\n".toByteArray())
        file(papers, "写真.png", png(64, 48, 0xC6, 0x7C, 0x2E))
        file(papers, "案内.pdf", pdf("Caramel guide"))
        file(papers, "紹介.html", "<html><body><h1>紹介</h1><p onclick=\"steal()\">本文です。</p><script>alert(1)</script></body></html>".toByteArray())
        file(papers, "図.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"40\"><circle cx=\"20\" cy=\"20\" r=\"16\" fill=\"#c67c2e\"/></svg>".toByteArray())
        file(papers, "音声.wav", wav(8000, 0.5))
        drive.folder(listOf("プロジェクト", "2024"))
        val many = drive.folder(listOf("たくさん"))
        (1..25).forEach { file(many, "記録%02d.txt".format(it), "記録 $it\n".toByteArray()) }
    }

    val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** A PNG of one solid colour. */
    fun png(width: Int, height: Int, red: Int, green: Int, blue: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(height) {
            raw.write(0)
            repeat(width) { raw.write(red); raw.write(green); raw.write(blue) }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val compressed = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer))
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        fun chunk(type: String, bytes: ByteArray) {
            data.writeInt(bytes.size)
            val crc = CRC32().apply { update(type.toByteArray()); update(bytes) }
            data.write(type.toByteArray()); data.write(bytes); data.writeInt(crc.value.toInt())
        }
        data.write(PNG_SIGNATURE)
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", compressed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A one-page PDF with one line of text. */
    fun pdf(text: String): ByteArray {
        val stream = "BT /F1 24 Tf 72 720 Td ($text) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body ->
            out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** A mono 16-bit WAV of a 440 Hz tone. */
    fun wav(rate: Int, seconds: Double): ByteArray {
        val samples = (rate * seconds).toInt()
        val out = ByteArrayOutputStream()
        fun le(value: Int, bytes: Int) = repeat(bytes) { out.write(value shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate * 2, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(samples * 2, 4)
        repeat(samples) { le((Math.sin(2 * Math.PI * 440 * it / rate) * 8000).toInt(), 2) }
        return out.toByteArray()
    }
}
