/*
 * Holds the ordered list of settings section keys with their display labels, and turns errors from
 * settings requests into user-facing messages.
 */
package jp.pelveno.caramel

/**
 * A linked map keeps the declared order for iteration, and its keys are the only section names
 * that the controller's openSection and select accept.
 */
val driveSettingsSections = linkedMapOf(
    "profile" to "個人情報",
    "security" to "パスワード・二要素認証",
    "activity" to "自分の通知",
    "sharing" to "共有ポリシー",
    "password_policy" to "パスワード規則",
    "theme" to "Xdriveのテーマ",
    "activity_defaults" to "通知の既定値",
    "tags" to "タグ",
    "groupfolders" to "グループフォルダ",
    "impersonate" to "代理ログイン",
)

/**
 * Checks the ApiFailure codes in order, and anything unmatched, including exceptions that are not
 * ApiFailure, falls through to sharingError.
 */
fun settingsError(error: Exception): String = when {
    error is ApiFailure && error.code == "access_denied" ->
        "設定の操作権限または現在のパスワードを確認できませんでした。"
    error is ApiFailure && error.code == "settings_changed" ->
        "別の操作で設定が変わりました。再読込してから編集してください。"
    error is ApiFailure && error.code == "credential_required" ->
        "この接続ではセキュリティ設定を変更できません。本人の接続設定を確認してください。"
    error is ApiFailure && error.code in setOf("settings_rejected", "invalid_input") ->
        "設定が受け付けられませんでした。入力内容・現在のパスワード・認証コードを確認してください。"
    else -> sharingError(error)
}
