/*
 * Turns Markdown-like text into a flat list of typed blocks, and a string into styled inline
 * spans. aiMarkdownBlocks moves one index over the lines and tries each block pattern in a fixed
 * order, with a plain paragraph as the last choice. Because of that order, "* * *" becomes a rule
 * and not a list item. aiMarkdownInline is independent and can be applied to any block text.
 */
package jp.pelveno.caramel

fun aiMarkdownBlocks(text: String): List<AiMarkdownBlock> {
    val raw = text.replace("\r\n", "\n").lines()
    val out = mutableListOf<AiMarkdownBlock>()
    var i = 0
    while (i < raw.size) {
        val line = raw[i]
        if (line.isBlank()) {
            i++
            continue
        }

        // Fenced code block.
        val fence = Regex("^\\s*(`{3,}|~{3,})(.*)$").matchEntire(line)
        if (fence != null) {
            val marker = fence.groupValues[1]
            val body = mutableListOf<String>()
            i++
            while (i < raw.size && !raw[i].trimStart().startsWith(marker)) {
                body += raw[i]
                i++
            }
            if (i < raw.size) i++ // Close the fence when present.
            out += AiMarkdownBlock("code", body.joinToString("\n"))
            continue
        }

        // ATX heading.
        Regex("^(#{1,6})\\s+(.+?)\\s*#*\\s*$").matchEntire(line)?.let { match ->
            out += AiMarkdownBlock("heading", match.groupValues[2], match.groupValues[1].length)
            i++
            continue
        }

        // GitHub-flavored table.
        if (i + 1 < raw.size && line.contains('|') &&
            Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)+\\|?\\s*$").matches(raw[i + 1])
        ) {
            val rows = mutableListOf(tableRow(line))
            i += 2
            while (i < raw.size && raw[i].contains('|') && raw[i].isNotBlank()) {
                rows += tableRow(raw[i])
                i++
            }
            out += AiMarkdownBlock("table", rows = rows)
            continue
        }

        // Thematic break.
        if (Regex("^\\s{0,3}([-*_])(?:\\s*\\1){2,}\\s*$").matches(line)) {
            out += AiMarkdownBlock("rule")
            i++
            continue
        }

        // Block quote.
        if (line.trimStart().startsWith('>')) {
            // Only one '>' is removed, so "> > x" keeps "> x".
            out += AiMarkdownBlock("quote", line.trimStart().removePrefix(">").trimStart())
            i++
            continue
        }

        // Ordered and unordered list.
        Regex("^(\\s*)([-+*]|[0-9]+[.)])\\s+(.+)$").matchEntire(line)?.let { match ->
            out += AiMarkdownBlock(
                "list",
                "${match.groupValues[2]} ${match.groupValues[3]}",
                (match.groupValues[1].length).coerceAtMost(12),
            )
            i++
            continue
        }

        // Every line becomes its own block. Adjacent paragraph lines are not joined.
        out += AiMarkdownBlock("paragraph", line)
        i++
    }
    return out
}
/**
 * Pipes preceded by a backslash are kept inside cells, so "| a | b\|c |" gives ["a", "b|c"]. Rows
 * may differ in cell count.
 */
private fun tableRow(line: String): List<String> =
    line.trim().removePrefix("|").removeSuffix("|").split(Regex("(?<!\\\\)\\|"))
        .map { it.trim().replace("\\|", "|") }

fun aiMarkdownInline(text: String): List<AiInline> {
    // At any position the leftmost match wins. Matched spans are not scanned again, so styles
    // never nest. Only http and https links are recognized.
    val pattern = Regex(
        "`([^`]+)`|\\[([^]\\n]+)]\\((https?://[^\\s)]+)\\)|\\*\\*(.+?)\\*\\*|__(.+?)__|" +
            "(?<!\\*)\\*([^*]+)\\*(?!\\*)|~~(.+?)~~",
    )
    val out = mutableListOf<AiInline>()
    var cursor = 0
    pattern.findAll(text).forEach { match ->
        if (match.range.first > cursor) out += AiInline(text.substring(cursor, match.range.first))
        val groups = match.groupValues
        when {
            // Each alternative's group needs at least one character, so a non-empty group shows
            // which alternative matched.
            groups[1].isNotEmpty() -> out += AiInline(groups[1], kind = "code")
            groups[2].isNotEmpty() -> out += AiInline(groups[2], kind = "link", url = groups[3])
            groups[4].isNotEmpty() -> out += AiInline(groups[4], kind = "bold")
            groups[5].isNotEmpty() -> out += AiInline(groups[5], kind = "bold")
            groups[6].isNotEmpty() -> out += AiInline(groups[6], kind = "italic")
            else -> out += AiInline(groups[7], kind = "strike")
        }
        cursor = match.range.last + 1
    }
    if (cursor < text.length) out += AiInline(text.substring(cursor))
    // Empty input still returns one empty plain span.
    return out.ifEmpty { listOf(AiInline(text)) }
}
