/*
 * Turns an error into a fixed short message chosen only by an ApiFailure's stable code.
 */
package jp.pelveno.caramel

/**
 * [ApiFailure] の安定コードだけを固定の短い文へ対応させる。
 * API の自由文・detail は表示文に使わない。
 */
internal fun resourceError(error: Exception): String {
    // Non-ApiFailure errors give null here and fall to the generic message.
    val code = (error as? ApiFailure)?.code
    return when (code) {
        "access_denied" -> "この操作の権限がありません。"
        "trash_changed", "scope_changed" -> "一覧の有効期限か内容が変わりました。再読込してください。"
        "restore_conflict" -> "元の場所に同名の項目があるか、復元先が使えません。"
        "outcome_unknown" -> "結果を確認できませんでした。再読込して現況を確認してください。"
        else -> "取得・操作を完了できませんでした。接続を確認して再読込してください。"
    }
}
