/*
 * Immutable value for one Markdown block: kind, text, level, table rows.
 */
package jp.pelveno.caramel

data class AiMarkdownBlock(
    val kind: String,
    val text: String = "",
    val level: Int = 0,
    val rows: List<List<String>> = emptyList(),
)
