package jp.pelveno.caramel

fun canReceive(source: Entry, parent: Entry, mode: String): Boolean {
    if (parent.kind != "folder") return false
    if (!parent.can(if (source.kind == "folder") "create_folder" else "create_file")) return false
    // Rejects dropping an item onto itself or any of its descendants, since parent's path then
    // starts with the source's path.
    if (parent.path.size >= source.path.size && parent.path.take(source.path.size) == source.path) return false
    // Moving into the current parent would change nothing, so it is refused; copying there is
    // allowed.
    return mode != "move" || parent.id != source.parentId
}

/**
 * Rejects blank or over-255-character names, "." and "..", path separators and control characters
 * including DEL.
 */
fun validFileName(name: String): Boolean =
    name.isNotBlank() && name.length <= 255 && name !in setOf(".", "..") &&
        name.all { it != '/' && it != '\\' && it.code >= 0x20 && it.code != 0x7f }

/**
 * Turns a failed file operation into user-facing guidance.
 */
fun explainFailure(error: Exception): String {
    // Falls back to the exception message, so any exception whose message equals a known code gets
    // that text.
    val code = (error as? ApiFailure)?.code ?: error.message
    return when (code) {
        "auth_required" -> "ログインの有効期限が切れました。ログインし直してください。"
        "access_denied" -> "この操作を行う権限がありません。"
        "email_mismatch" -> "管理者が登録したGoogleアカウントでログインしてください。"
        "invitation_required" -> "利用登録を確認できません。管理者にメールアドレスの登録状況をご確認ください。"
        "invitation_unavailable" -> "管理者が登録したGoogleアカウントでログインしてください。"
        "invalid_filename" -> "選択したファイルの名前は使用できません。"
        "destination_exists" -> "同じ名前の項目があります。別の名前を指定してください。"
        "outcome_unknown" -> "操作の結果を確認できませんでした。"
        "not_configured", "cleanup_pending", "upstream_unavailable", "try_later" ->
            "ドライブに接続できません。少し待って再試行してください。"
        "unsupported" -> "このドライブではこの操作を利用できません。"
        "challenge_invalid" -> "ログインの有効期限が切れました。ログインし直してください。"
        "file_changed", "source_changed", "snapshot_expired" -> "項目が変更されました。一覧を再読込みしてください。"
        null -> "処理を完了できませんでした。通信と端末の空き容量を確認してください。"
        else -> "処理を完了できませんでした。通信と端末の空き容量を確認してください。"
    }
}
