/*
 * Plain value holding an id, a label and a URL.
 */
package jp.pelveno.caramel

data class ShareLink(val id: String, val label: String, val url: String)
