/*
 * Renders the security section of the Xdrive account settings: password change, TOTP two-factor
 * setup and backup-code regeneration, all driven by controller.state and its page. Typed values
 * stay in local remembered state and go to controller.change as a secrets map under an action
 * name, some only after confirm runs a SettingConfirmation. Secrets the controller returns in
 * state.secrets (totp_secret, backup_codes) decide which TOTP branch shows and whether codes are
 * displayed. Each new non-null state.notice empties the typed inputs.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@androidx.compose.runtime.Composable
fun SettingsSecurity(
    controller: DriveSettingsController,
    enabled: Boolean,
    confirm: (SettingConfirmation) -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val state = controller.state
    // With no page loaded the section renders nothing.
    val page = state.page ?: return
    // Plain remember keeps these inputs across recomposition only, not across configuration
    // changes.
    var currentPassword by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var newPassword by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var repeatPassword by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var totpCode by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var feedback by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // The callback reads controller.state afresh rather than the captured state. If the codes were
    // cleared meanwhile, or the picker was cancelled and uri is null, nothing is written.
    val backupLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        val codes = controller.state.secrets["backup_codes"] ?: return@rememberLauncherForActivityResult
        if (uri != null) {
            scope.launch {
                feedback = try {
                    // The write runs on the IO dispatcher. A null output stream becomes an
                    // exception through error, so it gets the same failure message as a write
                    // error. The file holds the targetUid header line, a blank line, then the
                    // codes.
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        context.contentResolver.openOutputStream(uri)?.use {
                            it.write("Xdrive ${page.targetUid}\n\n$codes\n".toByteArray())
                        } ?: error("保存先を開けません")
                    }
                    "復旧コードを保存しました。"
                } catch (e: Exception) {
                    "保存できませんでした。"
                }
            }
        }
    }

    // Keyed on notice, so each change to a non-null notice clears all four inputs, including the
    // current password.
    androidx.compose.runtime.LaunchedEffect(state.notice) {
        if (state.notice != null) {
            currentPassword = ""
            newPassword = ""
            repeatPassword = ""
            totpCode = ""
        }
    }
    // When securityReady is false the section still renders, but every input and action gated on
    // securityReady is disabled.
    if (!page.securityReady) Text("この本人の接続設定が完了すると、セキュリティ設定を変更できます。")
    Text("Googleログインとは別の、Xdriveアカウントの設定です。変更時にXdriveの現在のパスワードを確認します。")
    // take(4096) silently truncates longer input, pasted text included.
    OutlinedTextField(
        currentPassword, { currentPassword = it.take(4096) },
        Modifier.fillMaxWidth(), enabled = enabled && page.securityReady,
        label = { Text("現在のパスワード") },
        visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
        singleLine = true
    )

    Text("パスワードを変更", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        newPassword, { newPassword = it.take(4096) },
        Modifier.fillMaxWidth(), enabled = enabled && page.securityReady,
        label = { Text("新しいパスワード") },
        visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
        singleLine = true
    )
    OutlinedTextField(
        repeatPassword, { repeatPassword = it.take(4096) },
        Modifier.fillMaxWidth(), enabled = enabled && page.securityReady,
        label = { Text("新しいパスワード（確認）") },
        visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
        singleLine = true
    )
    // The confirmed lambda reads currentPassword and newPassword when confirm runs it, not when
    // the button was pressed. The button is enabled only when the new password is non-blank and
    // equals the repeat exactly; "abc" against "abc " keeps it disabled.
    Button(
        {
            confirm(
                SettingConfirmation(
                    "パスワードを変更", "${page.targetUid} のXdriveパスワードを変更します。"
                ) {
                    controller.change(
                        "password",
                        secrets = mapOf("current_password" to currentPassword, "new_password" to newPassword)
                    )
                }
            )
        },
        enabled = enabled && page.securityReady && currentPassword.isNotEmpty() && newPassword.isNotBlank() &&
                newPassword == repeatPassword
    ) { Text("パスワードを変更") }
    HorizontalDivider()

    Text("二要素認証（TOTP）", style = MaterialTheme.typography.titleMedium)
    // TOTP counts as enabled only when totp_state is exactly the string "2". A missing key or any
    // other value shows the disabled label.
    val enabledTotp = page.details["totp_state"] == "2"
    Text(if (enabledTotp) "有効" else "無効")
    // A pending secret shows the enrollment branch whatever enabledTotp says. Otherwise the setup
    // or disable branch follows enabledTotp.
    val secret = state.secrets["totp_secret"]
    if (secret != null) {
        Text("認証アプリへ次のキーを登録してください。種類は時間ベース、6桁です。キーはこの画面を閉じると消えます。")
        SelectionContainer { Text(secret, style = MaterialTheme.typography.titleMedium) }
        // runCatching turns any failure of copySensitive into the failure message instead of a
        // crash.
        TextButton({
            feedback =
                runCatching { copySensitive(context, secret) }.map { "キーをコピーしました。" }
                    .getOrDefault("コピーできませんでした。")
        }) { Text("キーをコピーする") }
        OutlinedTextField(
            totpCode, {
                // Non-digits are removed before truncation, so pasting "123 456" yields "123456".
                totpCode = it.filter(Char::isDigit).take(6)
            }, Modifier.fillMaxWidth(), enabled = enabled, label = { Text("認証コード") }, singleLine = true
        )
        // Enabling skips confirm. It needs the current password and exactly six digits.
        Button(
            {
                controller.change(
                    "totp_enable",
                    secrets = mapOf("current_password" to currentPassword, "code" to totpCode)
                )
            },
            enabled = enabled && page.securityReady && currentPassword.isNotEmpty() && totpCode.length == 6
        ) { Text("有効化する") }
        Text("有効化後は、下の復旧コードを保存してください。", color = LocalCaramelPalette.current.muted)
    } else if (!enabledTotp) {
        // Starts enrollment. Once state.secrets holds totp_secret, the first branch replaces this
        // button.
        Button(
            {
                controller.change(
                    "totp_begin",
                    secrets = mapOf("current_password" to currentPassword)
                )
            }, enabled = enabled && page.securityReady && currentPassword.isNotEmpty()
        ) {
            Text("認証アプリを設定する")
        }
    } else {
        // Disabling goes through confirm and sends only the current password.
        TextButton({
            confirm(
                SettingConfirmation(
                    "二要素認証を無効にする", "Xdriveのログインで認証アプリのコードを求めなくなります。"
                ) {
                    controller.change(
                        "totp_disable",
                        secrets = mapOf("current_password" to currentPassword)
                    )
                }
            )
        }, enabled = enabled && page.securityReady && currentPassword.isNotEmpty()) { Text("二要素認証を無効にする") }
    }
    HorizontalDivider()

    Text("復旧コード", style = MaterialTheme.typography.titleMedium)
    // The counts are shown as raw strings from details, defaulting to "0" when absent.
    val total = page.details["backup_total"] ?: "0"
    val used = page.details["backup_used"] ?: "0"
    Text("発行済み ${total}個 · 使用済み ${used}個")
    Text("認証アプリを使えなくなったときのために、安全な場所へ保存してください。再生成すると以前のコードは使えなくなります。")
    Button(
        {
            confirm(
                SettingConfirmation(
                    "復旧コードを生成", "新しい復旧コードを生成します。以前のコードは無効になります。"
                ) {
                    // Regeneration sends only the current password. New codes are shown below once
                    // they appear in state.secrets.
                    controller.change(
                        "backup_codes", secrets = mapOf("current_password" to currentPassword)
                    )
                }
            )
        },
        enabled = enabled && page.securityReady && currentPassword.isNotEmpty()
    ) { Text("新しい復旧コードを生成") }
    // The codes block exists only while backup_codes is present in secrets.
    state.secrets["backup_codes"]?.let { codes ->
        SelectionContainer { Text(codes) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The file name is only a suggestion to the document picker, and the codes are read
            // again when the picker returns.
            OutlinedButton({ backupLauncher.launch("Xdrive-復旧コード.txt") }) { Text("保存する") }
            // clearSecrets removes the codes from state, which hides this block.
            TextButton({ controller.clearSecrets() }) { Text("画面から消す") }
        }
    }
    // feedback shows the latest copy or save result. Only another copy or save replaces it; notice
    // does not clear it.
    feedback?.let { Text(it, color = LocalCaramelPalette.current.muted) }
}
