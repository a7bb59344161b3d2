// Plain stand-in for OCR: hands the image on to Debian's tesseract command
// (tesseract <img> stdout -l eng+chi_sim tsv) and builds words and lines with their boxes from the TSV.
package stubs

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse

/**
 * POST api/ocr/read, body = image bytes -> OcrResultDto:
 * {"words":[{"text","polygon":[{x,y}x4 clockwise from top-left],"confidence":0..1,"lineText"}],
 *  "lines":[{"text","polygon"}]}, in pixels of the uploaded image.
 */
class OcrReader(
    private val command: String = System.getProperty("stub.tesseract") ?: "tesseract",
    private val languages: String = System.getProperty("stub.tesseract.langs") ?: "eng+chi_sim"
) {

    private class Word(val text: String, val left: Int, val top: Int, val width: Int, val height: Int, val conf: Float)

    fun read(r: Req): MockResponse {
        r.requireMethod("POST")
        val bytes = r.bodyBytes
        if (bytes.isEmpty()) throw HttpError(400, "图片为空")
        // only images: tesseract would read any other file as a list of image paths
        fun starts(vararg magic: Int) = bytes.size > magic.size && magic.indices.all { bytes[it] == magic[it].toByte() }
        val suffix = when {
            starts(0xFF, 0xD8, 0xFF) -> ".jpg"
            starts(0x89, 'P'.code, 'N'.code, 'G'.code) -> ".png"
            starts('G'.code, 'I'.code, 'F'.code) -> ".gif"
            starts('B'.code, 'M'.code) -> ".bmp"
            starts('I'.code, 'I'.code, 42, 0) || starts('M'.code, 'M'.code, 0, 42) -> ".tif"
            starts('R'.code, 'I'.code, 'F'.code, 'F'.code) && bytes.size > 12 && String(bytes, 8, 4, Charsets.ISO_8859_1) == "WEBP" -> ".webp"
            else -> throw HttpError(400, "不是图片（需要 JPEG/PNG/GIF/BMP/TIFF/WebP）")
        }
        val img = File.createTempFile("stub-ocr-", suffix)
        try {
            img.writeBytes(bytes)
            val proc = ProcessBuilder(command, img.absolutePath, "stdout", "-l", languages, "tsv").apply {
                environment()["OMP_THREAD_LIMIT"] = "1"
            }.start()
            val errText = StringBuilder()
            val errReader = Thread { errText.append(proc.errorStream.bufferedReader().readText()) }.apply { start() }
            val tsv = proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
            if (!proc.waitFor(60, TimeUnit.SECONDS)) {
                proc.destroyForcibly()
                throw HttpError(500, "tesseract timed out")
            }
            errReader.join(1000)
            if (proc.exitValue() != 0) {
                StubServer.log("tesseract failed (${proc.exitValue()}): ${errText.toString().trim()}")
                throw HttpError(422, "无法识别图片：${errText.toString().trim().lineSequence().lastOrNull().orEmpty()}")
            }
            return StubServer.json(parse(tsv))
        } finally {
            img.delete()
        }
    }

    /** TSV columns: level page block par line word left top width height conf text; level 5 = word. */
    fun parse(tsv: String): Map<String, Any> {
        val lines = LinkedHashMap<String, MutableList<Word>>()
        tsv.lineSequence().drop(1).forEach { row ->
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5") return@forEach
            val text = c.subList(11, c.size).joinToString("\t").trim()
            val conf = c[10].toFloatOrNull() ?: -1f
            if (text.isEmpty() || conf < 0) return@forEach
            val w = Word(text, c[6].toInt(), c[7].toInt(), c[8].toInt(), c[9].toInt(), conf / 100f)
            lines.getOrPut("${c[1]}-${c[2]}-${c[3]}-${c[4]}") { ArrayList() }.add(w)
        }
        val outWords = ArrayList<Map<String, Any?>>()
        val outLines = ArrayList<Map<String, Any?>>()
        for (ws in lines.values) {
            val lineText = join(ws.map { it.text })
            ws.forEach { w ->
                outWords.add(linkedMapOf("text" to w.text, "polygon" to box(w.left, w.top, w.left + w.width, w.top + w.height), "confidence" to w.conf, "lineText" to lineText))
            }
            val l = ws.minOf { it.left }; val t = ws.minOf { it.top }
            val rgt = ws.maxOf { it.left + it.width }; val b = ws.maxOf { it.top + it.height }
            outLines.add(linkedMapOf("text" to lineText, "polygon" to box(l, t, rgt, b)))
        }
        return linkedMapOf("words" to outWords, "lines" to outLines)
    }

    /** Words joined by spaces, except between two Chinese characters. */
    private fun join(words: List<String>): String = buildString {
        for (w in words) {
            if (isNotEmpty() && !(DictData.isHan(last()) && DictData.isHan(w.first()))) append(' ')
            append(w)
        }
    }

    private fun box(l: Int, t: Int, r: Int, b: Int) = listOf(
        mapOf("x" to l.toFloat(), "y" to t.toFloat()), mapOf("x" to r.toFloat(), "y" to t.toFloat()),
        mapOf("x" to r.toFloat(), "y" to b.toFloat()), mapOf("x" to l.toFloat(), "y" to b.toFloat())
    )
}
