package jp.pelveno.caramel

/**
 * インラインのテキスト片.
 *
 * @param kind 種類（既定は text）.
 * @param text 表示テキスト.
 * @param url リンク先URL.
 */
data class AiInline(val text: String, val kind: String = "text", val url: String? = null)
