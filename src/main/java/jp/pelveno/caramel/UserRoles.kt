/*
 * Maps a role code to its display label; unrecognized codes share one fallback label.
 */
package jp.pelveno.caramel

fun roleLabel(role: String): String = when (role) {
    "admin" -> "管理者"
    "user" -> "利用者"
    else -> "未確認"
}
