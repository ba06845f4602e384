package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ============================================================ ボタンラベル / 共通テキスト

// --- 「共有リンクを作成」ボタンテキスト ---
private val createLinkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("共有リンクを作成")
}

// --- 「リンクをコピー」ボタンテキスト ---
private val copyLinkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("リンクをコピー")
}

// --- 「設定」ボタンテキスト ---
private val settingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text("設定")
}

// --- 「共有を停止」ボタンテキスト ---
private val stopSharingTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("共有を停止")
}

// --- 「詳細権限を有効にする」ボタンテキスト ---
private val enableAdvancedPermissionsLabel: @Composable RowScope.() -> Unit = {
    Text("詳細権限を有効にする")
}

// --- 「すべて継承に戻す」ボタンテキスト ---
private val resetToInheritedLabel: @Composable RowScope.() -> Unit = {
    Text("すべて継承に戻す")
}

// --- 「再読込」ボタンテキスト ---
private val reloadLabel: @Composable RowScope.() -> Unit = {
    Text("再読込")
}

// --- 「権限を保存」ボタンテキスト ---
private val savePermissionsLabel: @Composable RowScope.() -> Unit = {
    Text("権限を保存")
}

// --- 「有効にする」ボタンテキスト ---
private val enableLabel: @Composable RowScope.() -> Unit = {
    Text("有効にする")
}

// --- 「詳細権限を有効にする」テキスト ---
private val enableAdvancedPermissionsText: @Composable () -> Unit = {
    Text("詳細権限を有効にする")
}

// --- 「このグループフォルダ全体で〜」案内テキスト ---
private val inheritanceNotice: @Composable () -> Unit = {
    Text(
        "このグループフォルダ全体で、ユーザー・グループ別の詳細権限が有効になります。" +
            "保存済みの権限設定がある場合は、それも適用されます。"
    )
}

// --- 「共有を停止」ボタンテキスト ---
private val stopSharingConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("共有を停止")
}

// --- 「取消」ボタンテキスト ---
private val cancelConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

// --- 「共有を停止」テキスト ---
private val stopSharingTextLabel: @Composable () -> Unit = {
    Text("共有を停止")
}

// --- 「ユーザー・グループ名」ラベル ---
private val userOrGroupNameLabel: @Composable () -> Unit = {
    Text("ユーザー・グループ名")
}

// --- 「検索」ボタンテキスト ---
private val searchLabel: @Composable RowScope.() -> Unit = {
    Text("検索")
}

// --- 「リンク名（任意）」ラベル ---
private val linkNameLabel: @Composable () -> Unit = {
    Text("リンク名（任意）")
}

// --- 「有効期限（YYYY-MM-DD / 空欄は期限なし）」ラベル ---
private val expiryLabel: @Composable () -> Unit = {
    Text("有効期限（YYYY-MM-DD / 空欄は期限なし）")
}

// --- 「取消」ボタンテキスト ---
private val cancelDialogLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * The shares of a file or folder (links, users and groups) and, for a group folder, its advanced
 * permissions. Every change is sent with the snapshot it was read with and re-read afterwards.
 */
@Composable
fun SharingDialog(controller: SharingController, onDismiss: () -> Unit) {
    val state = controller.state
    val file = state.file ?: return
    val context = LocalContext.current
    var edit by remember { mutableStateOf<ShareEdit?>(null) }
    var stop by remember { mutableStateOf<DriveShare?>(null) }
    var enabling by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchingAcl by remember { mutableStateOf(false) }
    SettingsModal(onDismiss) {
        SettingsModalContent(
            title = "「${file.name}」の共有・権限",
            actions = {
                TextButton(controller::reload, enabled = !state.busy, content = reloadLabel)
                TextButton(onDismiss, content = closeLabel)
            },
        ) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                state.sharing?.let { sharing ->
                    Text("共有", style = MaterialTheme.typography.titleMedium)
                    if (sharing.shares.isEmpty()) Text("まだ共有されていません。")
                    sharing.shares.forEach { share ->
                        Column(Modifier.fillMaxWidth()) {
                            Text(share.label.ifBlank { share.displayName.ifBlank { share.recipient } }, style = MaterialTheme.typography.titleSmall)
                            Text(
                                listOf(shareKind(share.shareType), "権限 ${share.permissions}", share.expiration.ifBlank { "期限なし" })
                                    .joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Row {
                                if (share.url.isNotBlank()) TextButton({ copySensitive(context, share.url) }, content = copyLinkButtonLabel)
                                if (share.canEdit) {
                                    TextButton({ edit = ShareEdit(current = share) }, enabled = !state.busy, content = settingsButtonLabel)
                                    TextButton({ stop = share }, enabled = !state.busy, content = stopSharingTextButtonLabel)
                                }
                            }
                        }
                    }
                    if (sharing.canShare) {
                        TextButton({ edit = ShareEdit() }, enabled = !state.busy, content = createLinkButtonLabel)
                        CandidateSearch(query, { query = it }, state) { searchingAcl = false; controller.search(query, false) }
                        if (!searchingAcl) state.candidates.forEach { candidate ->
                            TextButton({ edit = ShareEdit(candidate = candidate); controller.clearCandidates() }) { Text("＋ ${candidate.displayName}") }
                        }
                    }
                }
                if (file.isFolder()) state.acl?.let { acl ->
                    HorizontalDivider()
                    Text("詳細権限", style = MaterialTheme.typography.titleMedium)
                    if (!acl.enabled) {
                        if (acl.canConfigure) TextButton({ enabling = true }, enabled = !state.busy, content = enableAdvancedPermissionsLabel)
                        else Text("このフォルダーでは詳細権限を利用していません。")
                    } else {
                        AclEditor(acl, state, controller, query, { query = it }, searchingAcl) { searchingAcl = true; controller.search(query, true) }
                    }
                }
                state.aclError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
    edit?.let { ShareEditor(it, state, controller) { edit = null } }
    stop?.let { share ->
        AlertDialog(
            onDismissRequest = { stop = null },
            confirmButton = {
                TextButton({
                    stop = null
                    controller.change(shareFields(state, "delete") { put("share_id", share.id) })
                }, content = stopSharingConfirmButtonLabel)
            },
            dismissButton = { TextButton({ stop = null }, content = cancelConfirmLabel) },
            title = stopSharingTextLabel,
            text = { Text(share.label.ifBlank { share.displayName.ifBlank { share.recipient } }) },
        )
    }
    if (enabling) {
        AlertDialog(
            onDismissRequest = { enabling = false },
            confirmButton = { TextButton({ enabling = false; controller.enableAcl() }, content = enableLabel) },
            dismissButton = { TextButton({ enabling = false }, content = cancelConfirmLabel) },
            title = enableAdvancedPermissionsText,
            text = inheritanceNotice,
        )
    }
}

private fun shareKind(type: Int) = when (type) {
    0 -> "ユーザー"
    1 -> "グループ"
    else -> "共有リンク"
}

// The change fields carry the snapshot the dialog shows, so a stale edit is refused as sharing_changed.
private fun shareFields(state: SharingState, action: String, more: JsonObjectBuilder.() -> Unit) = buildJsonObject {
    put("snapshot", state.sharing?.snapshot.orEmpty())
    put("action", action)
    more()
}

@Composable
private fun CandidateSearch(query: String, onQuery: (String) -> Unit, state: SharingState, search: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(query, onQuery, Modifier.weight(1f), label = userOrGroupNameLabel, singleLine = true)
        TextButton(search, enabled = !state.busy && query.isNotBlank(), content = searchLabel)
    }
}

/** Permissions of a share: read 1, update 2, create 4, delete 8, share 16. */
private val sharePermissions = listOf(1 to "閲覧", 2 to "編集", 4 to "作成", 8 to "削除", 16 to "再共有")

@Composable
private fun ShareEditor(edit: ShareEdit, state: SharingState, controller: SharingController, close: () -> Unit) {
    val current = edit.current
    var label by remember { mutableStateOf(current?.label.orEmpty()) }
    var expiration by remember { mutableStateOf(current?.expiration.orEmpty()) }
    var permissions by remember { mutableStateOf(current?.permissions ?: 1) }
    val validDate = expiration.isBlank() || runCatching { LocalDate.parse(expiration) }.isSuccess
    val link = current?.shareType == 3 || (current == null && edit.candidate == null)
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton({
                close()
                controller.change(shareFields(state, if (current == null) "create" else "update") {
                    if (current != null) put("share_id", current.id)
                    else {
                        put("share_type", if (edit.candidate == null) 3 else if (edit.candidate.type == "group") 1 else 0)
                        put("recipient", edit.candidate?.id.orEmpty())
                    }
                    put("permissions", permissions)
                    put("label", label)
                    put("expiration", expiration)
                })
            }, enabled = validDate && permissions and 1 != 0 && !state.busy, content = if (current == null && link) createLinkButtonLabel else settingsButtonLabel)
        },
        dismissButton = { TextButton(close, content = cancelDialogLabel) },
        title = { Text(edit.candidate?.displayName ?: current?.let { it.label.ifBlank { it.displayName } } ?: "共有リンク") },
        text = {
            Column {
                if (link) OutlinedTextField(label, { label = it }, Modifier.fillMaxWidth(), label = linkNameLabel, singleLine = true)
                OutlinedTextField(expiration, { expiration = it.trim() }, Modifier.fillMaxWidth().testTag("share-expiration"), label = expiryLabel, singleLine = true, isError = !validDate)
                if (!validDate) Text("有効期限は YYYY-MM-DD の形で入力してください。", color = MaterialTheme.colorScheme.error)
                sharePermissions.forEach { (bit, name) ->
                    Row(Modifier.toggleable(permissions and bit != 0) { permissions = if (it) permissions or bit else permissions and bit.inv() }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(permissions and bit != 0, null)
                        Text(name)
                    }
                }
            }
        },
    )
}

@Composable
private fun AclEditor(
    acl: AclResponse,
    state: SharingState,
    controller: SharingController,
    query: String,
    onQuery: (String) -> Unit,
    searchingAcl: Boolean,
    search: () -> Unit,
) {
    var rules by remember(acl.snapshot) { mutableStateOf(acl.rules) }
    fun save(list: List<AclRule>) = controller.change(buildJsonObject {
        put("snapshot", acl.snapshot)
        put("rules", JsonArray(list.map { rule ->
            buildJsonObject { put("type", rule.type); put("id", rule.id); put("mask", rule.mask); put("permissions", rule.permissions) }
        }))
    }, acl = true)
    acl.inherited.forEach { Text("継承：${it.displayName} · 権限 ${it.permissions}", style = MaterialTheme.typography.bodySmall) }
    rules.forEachIndexed { index, rule ->
        Text(rule.displayName, style = MaterialTheme.typography.titleSmall)
        Row {
            sharePermissions.forEach { (bit, name) ->
                // Each bit cycles inherit → allow → deny.
                val choice = rule.choice(bit)
                TextButton({ rules = rules.toMutableList().also { it[index] = rule.choose(bit, (choice + 1) % 3) } }, enabled = acl.canManage && !state.busy) {
                    Text(name + listOf("－", "○", "×")[choice])
                }
            }
        }
    }
    if (acl.canManage) {
        CandidateSearch(query, onQuery, state, search)
        if (searchingAcl) state.candidates.filter { c -> rules.none { it.type == c.type && it.id == c.id } }.forEach { candidate ->
            TextButton({ rules = rules + AclRule(candidate.type, candidate.id, 0, 0, candidate.displayName); controller.clearCandidates() }) {
                Text("＋ ${candidate.displayName}")
            }
        }
        Row {
            TextButton({ save(rules) }, enabled = !state.busy, content = savePermissionsLabel)
            TextButton({ save(emptyList()) }, enabled = !state.busy, content = resetToInheritedLabel)
        }
    }
}
