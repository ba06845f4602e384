/*
 * Shows the personal ChatGPT settings section. It reads everything from one AiState snapshot and
 * passes each user action to PersonalAiController, keeping only local flags for which menus are
 * open. From top to bottom it shows the introduction, then connect or disconnect, then optional
 * account switching, then the model and effort pickers (only while connected), then the usage
 * link, and finally progress and status. Most buttons are disabled while work is running or a
 * confirmation is pending.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun PersonalAiSettings(state: AiState, controller: PersonalAiController) {
    var showPolicy by remember { mutableStateOf(false) }
    // The menu flags are remembered, so they survive recomposition but reset when this section
    // leaves the composition.
    var showAccountMenu by remember { mutableStateOf(false) }
    var showEffortMenu by remember { mutableStateOf(false) }
    // Both conditions must hold. For example, busy=false with a pending confirmation still
    // disables every control that reads this flag.
    val actionsEnabled = !state.busy && state.confirmation == null
    Text("本人のChatGPTで、Caramelを使いやすく。", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    Text("本人のChatGPT契約プランを使います。依頼と必要なファイル名・操作結果・参照画像をOpenAIへ送信します。")
    Text("ログイン中の権限で操作します。AIによる削除は所有者だけが確認後に実行できます。", style = MaterialTheme.typography.bodySmall)
    HorizontalDivider()
    Text(if (state.connected) "接続中のアカウント" else "ChatGPTへの接続", style = MaterialTheme.typography.titleSmall)
    // Exactly one of the connect button or the disconnect button appears, chosen only by
    // state.connected.
    if (!state.connected) {
        Button(
            onClick = { controller.connect() },
            modifier = Modifier.fillMaxWidth(),
            enabled = actionsEnabled,
            content = ComposableSingletonsPersonalAiSettings.connectLabel,
        )
    } else {
        Text(state.label, style = MaterialTheme.typography.bodyMedium)
        TextButton(
            onClick = controller::disconnect,
            enabled = actionsEnabled,
            content = ComposableSingletonsPersonalAiSettings.disconnectLabel,
        )
    }
    // The account controls depend on the controller's multipleAccounts flag, not on the connection
    // state. The chooser appears only when accounts exist, but the add button shows even when the
    // list is empty.
    if (controller.multipleAccounts) {
        if (state.accounts.isNotEmpty()) {
            Box {
                OutlinedButton(
                    onClick = { showAccountMenu = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = actionsEnabled,
                    content = ComposableSingletonsPersonalAiSettings.chooseAccountLabel,
                )
                DropdownMenu(
                    expanded = showAccountMenu,
                    onDismissRequest = { showAccountMenu = false }
                ) {
                    // Each item closes the menu before calling selectAccount with that account's
                    // id.
                    for (account in state.accounts) {
                        DropdownMenuItem(
                            text = { Text(account.label) },
                            onClick = {
                                showAccountMenu = false
                                controller.selectAccount(account.id)
                            }
                        )
                    }
                }
            }
        }
        OutlinedButton(
            onClick = controller::addAccount,
            modifier = Modifier.fillMaxWidth(),
            enabled = actionsEnabled,
            content = ComposableSingletonsPersonalAiSettings.addAccountLabel,
        )
    }
    if (state.connected) {
        Text("使用するモデル", style = MaterialTheme.typography.titleSmall)
        AiModelPicker(state, controller)
        // The notice appears in the error colour only when it has non-whitespace text.
        if (state.modelNotice.isNotBlank()) {
            Text(state.modelNotice, color = MaterialTheme.colorScheme.error)
        }
        Text("推論強度", style = MaterialTheme.typography.titleSmall)
        Box {
            OutlinedButton(
                onClick = { showEffortMenu = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionsEnabled
            ) {
                Text(state.effort)
            }
            DropdownMenu(
                expanded = showEffortMenu,
                onDismissRequest = { showEffortMenu = false }
            ) {
                // The three effort values are fixed here. Unsupported ones stay listed but
                // disabled through supportsEffort. The current value gets a check prefix, so an
                // effort of "max" renders as "✓ max". The items themselves ignore actionsEnabled,
                // but the button that opens the menu respects it.
                for (effort in listOf("xhigh", "max", "ultra")) {
                    val supported = state.supportsEffort(effort)
                    DropdownMenuItem(
                        text = { Text((if (state.effort == effort) "✓ " else "") + effort) },
                        onClick = {
                            showEffortMenu = false
                            controller.chooseEffort(effort)
                        },
                        enabled = supported
                    )
                }
            }
        }
    }
    // This button has no enabled gate, so it stays clickable while busy or confirming.
    TextButton(
        onClick = controller::manageUsage,
        content = ComposableSingletonsPersonalAiSettings.manageUsageLabel,
    )
    Text("画像は同じ本人のWindows版で生成します。Windows版の起動とChatGPT接続が必要です。", style = MaterialTheme.typography.bodySmall)
    // The progress bar appears only while busy, but the stage text below it always renders.
    if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    Text(state.stage, style = MaterialTheme.typography.bodySmall)
    // The answer text appears only when the stage is exactly the failure or result-unknown label
    // and the answer is not blank.
    if (state.stage in setOf("失敗", "結果不明") && state.answer.isNotBlank()) Text(state.answer)
}
