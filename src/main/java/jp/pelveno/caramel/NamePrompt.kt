/*
 * Pairs a mode string with an optional source Entry, which defaults to null.
 */
package jp.pelveno.caramel

data class NamePrompt(
    val mode: String,
    val source: Entry? = null
)
