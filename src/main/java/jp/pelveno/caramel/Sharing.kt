/*
 * Turns a sharing failure into the Japanese message shown to the user, chosen by the ApiFailure
 * code.
 */
package jp.pelveno.caramel

/**
 * Any exception that is not an ApiFailure, or carries an unlisted code, gets the generic reload
 * message.
 */
fun sharingError(error: Exception): String = when ((error as? ApiFailure)?.code) {
    "auth_required" -> "接続が更新されました。画面を閉じて開き直してください。"
    "scope_changed" -> "接続が更新されました。画面を閉じて開き直してください。"
    "outcome_unknown" -> "保存結果を確認できません。再読込して現在の設定を確認してください。"
    "invalid_input" -> "Xdriveが設定を受け付けませんでした。対象者・権限・パスワード・期限を確認してください。"
    "file_unavailable", "file_changed" -> "この項目は移動または削除されています。画面を閉じて一覧を更新してください。"
    "share_rejected" -> "Xdriveが設定を受け付けませんでした。対象者・権限・パスワード・期限を確認してください。"
    "access_denied" -> "この共有・権限を変更する権限がありません。"
    "sharing_changed" -> "別の操作で設定が変わりました。再読込してから編集してください。"
    else -> "設定を取得できませんでした。再読込してください。"
}
