/*
 * Holds a notice's id and text, marked as an error only when set.
 */
package jp.pelveno.caramel

data class FileNotice(val id: Long, val text: String, val error: Boolean = false)
