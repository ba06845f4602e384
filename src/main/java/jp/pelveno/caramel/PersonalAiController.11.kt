package jp.pelveno.caramel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PersonalAiController : AutoCloseable {

    companion object {
        // True when the named action, with the given arguments, removes or disables something.
        fun destructive(name: String, body: JsonObject): Boolean {
            if (name in setOf("delete_entry", "cancel_invitation", "revoke_assignment")) return true
            // A non-primitive action throws IllegalArgumentException from jsonPrimitive instead of
            // returning false. A JSON null action yields the content "null", which is not
            // destructive.
            if (name == "user_lifecycle" && body["action"]?.jsonPrimitive?.content in setOf("disable", "delete")) return true
            // Only the JSON boolean false matches; the string "false" or a missing key does not.
            if (name == "set_user_active" && body["active"] == JsonPrimitive(false)) return true
            if (name == "favorite" && body["saved"] == JsonPrimitive(false)) return true
            // One action list covers all three names, so any of them with delete, group_remove or
            // image_reset is destructive.
            if (name in setOf("trash_change", "sharing_change", "settings_change") &&
                body["action"]?.jsonPrimitive?.content in setOf("delete", "group_remove", "image_reset")
            ) return true
            // Destructive unless values.enabled equals the JSON string "1"; a missing values
            // object, a missing enabled key, or the number 1 all count as destructive.
            if (name == "settings_change" && body["action"] == JsonPrimitive("manager_set") &&
                body["values"]?.jsonObject?.get("enabled") != JsonPrimitive("1")
            ) return true
            return false
        }

        // Removes credential fields at every nesting level.
        fun redact(value: JsonElement): JsonElement =
            when (value) {
                is JsonObject -> JsonObject(value.filterKeys {
                    // Keys match exactly and case-sensitively. Nested objects inside arrays are
                    // filtered too, and primitives pass through unchanged.
                    it !in setOf("secrets", "password", "totp_secret", "backup_codes", "id_token", "access_token", "refresh_token")
                }.mapValues { redact(it.value) })
                is JsonArray -> JsonArray(value.map { redact(it) })
                else -> value
            }

        /**
         * Unknown codes are shown as given, cut to 300 characters; a null code gets the generic
         * failure message.
         */
        fun failureMessage(code: String?): String = when (code) {
            "unsupported" -> "このドライブでは指定の操作を利用できません。"
            "access_denied", "scope_changed" -> "現在の本人・ドライブの権限では実行できません。割当を確認してください。"
            "role_changed", "user_changed" -> "登録内容が変わりました。現在の役割と状態を確認してから、もう一度依頼してください。"
            "last_admin" -> "最後の管理者は停止・削除したり、利用者に変更したりできません。先に別の人を管理者にしてください。"
            "system_user_protected" -> "システム管理者の登録は、この操作から変更できません。"
            "sharing_changed", "file_changed", "settings_changed" -> "対象が変更されています。最新の表示を確認してから依頼してください。"
            "inspection_busy" -> "資料の読取が混み合っています。少し待ってから続きを依頼してください。未読です。"
            "inspection_failed" -> "資料を変換できませんでした。破損・パスワード・指定範囲・通信を確認してください。未読です。"
            "ai_windows_busy" -> "本人のWindowsは別の作業中です。終了してから再試行してください。"
            "ai_windows_required" -> "同じ本人のWindows版でCaramelとChatGPTに接続してください。画像生成中はWindows版の起動が必要です。"
            "ai_request_expired" -> "画像依頼の有効期限が切れました。自動では再生成しません。"
            "ai_delete_forbidden" -> "このアカウントではAIによる削除を利用できません。"
            "outcome_unknown" -> "操作の結果を確認できません。自動では再実行しません。一覧や操作結果を確認してください。"
            "model_unavailable" -> "選択したモデルは現在利用できません。モデルを選び直してください。別モデルへの自動送信は行っていません。"
            "user_not_found" -> "指定した人が見つかりません。登録したメールアドレスを確認してください。"
            "user_directory_incomplete" -> "一覧に表示できない人がいます。利用者の管理画面で確認してください。"
            "credential_required" -> "この操作には本人による秘密情報の入力が必要です。設定画面を開いて操作してください。"
            "reasoning_effort_unsupported" -> "選択したモデルはこの推論強度に対応していません。強度を選び直してください。"
            "auth_required" -> "ログインの有効期限が切れました。Caramelへログインし直してください。"
            else -> code?.take(300) ?: "処理を完了できませんでした。"
        }

        /**
         * Unlisted names fall back to a generic label, so a new action still shows some text.
         */
        fun actionLabel(name: String): String = when (name) {
            "read_conversation" -> "会話の実記録の読取"
            "read_knowledge" -> "実装資料の確認"
            "read_website" -> "サイトの実読取"
            "infer" -> "AIの応答"
            "read_file" -> "資料の実読取"
            "content" -> "ファイル内容の取得"
            "root", "files" -> "ファイル一覧の確認"
            "generate_image" -> "画像の作成"
            "feedback_status" -> "送信状況の確認"
            "finish_task" -> "依頼の実結果の確認"
            "save_generated_image" -> "成果物の保存"
            "create_folder" -> "フォルダーの作成"
            "create_document" -> "資料の作成"
            "upload_begin", "upload_commit" -> "ファイルの保存"
            "save_attachment" -> "添付原本の保存"
            "ui_upload_files" -> "アップロード"
            "ui_save_file" -> "端末への保存"
            "move_file" -> "移動・名前の変更"
            "copy_file" -> "コピー"
            "ui_feedback" -> "ご意見・お問い合わせ"
            "me" -> "本人の確認"
            "admin_user", "admin_users" -> "利用者の確認"
            "invite" -> "利用者の登録"
            "resend_invitation" -> "案内メールの再送"
            "user_lifecycle" -> "利用者の登録・利用状態の変更"
            "set_user_role" -> "役割の変更"
            "set_user_active" -> "利用状態の変更"
            "cancel_invitation" -> "登録の取消"
            "acl_enable" -> "詳細権限の変更"
            "sharing_change" -> "共有の変更"
            "acl_set" -> "詳細権限の変更"
            "assignment" -> "ドライブの割当"
            "revoke_assignment" -> "割当の解除"
            "favorite" -> "お気に入りの変更"
            "trash_change" -> "ごみ箱の操作"
            "delete_entry" -> "削除"
            "settings_change" -> "設定の変更"
            "frontend_design" -> "デザイン指針の読取"
            "use_reference_images" -> "参照画像の切替"
            "app_settings_read" -> "端末設定の確認"
            "app_settings_update" -> "端末設定の変更"
            "ui_manage_users" -> "利用者の管理画面"
            else -> "情報の確認"
        }
    }

}
