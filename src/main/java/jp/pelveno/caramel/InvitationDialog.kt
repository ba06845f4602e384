package jp.pelveno.caramel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * RowScope receiver matches Material3 button content slots, so this can be passed directly as a
 * button's content.
 */
internal val invitationCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }

internal val invitationSendLabel: @Composable RowScope.() -> Unit = {
    Text("登録して案内メールを送る")
}

/**
 * No receiver here, so it fits a text field's label slot.
 */
internal val invitationEmailAddressLabel: @Composable () -> Unit = {
    Text("メールアドレス")
}

internal val invitationXdriveIdLabel: @Composable () -> Unit = { Text("割り当てるXdrive ID") }

internal val invitationDisplayNameLabel: @Composable () -> Unit = {
    Text("Caramelでの表示名（任意）")
}

internal val invitationResendLabel: @Composable RowScope.() -> Unit = {
    Text("案内メールを再送")
}

internal val invitationAddAnotherLabel: @Composable RowScope.() -> Unit = {
    Text("別の人を登録")
}

@Composable
fun InvitationDialog(controller: InvitationController) {
    // Back is ignored while a request is in flight, matching the Cancel button, which is disabled
    // then too.
    BackHandler { if (!controller.state.busy) controller.dismiss() }
    // A tap outside the modal follows the same busy rule as Back, so the dialog can't close
    // mid-request by either route.
    SettingsModal(onDismiss = { if (!controller.state.busy) controller.dismiss() }) {
        InvitationForm(
            state = controller.state,
            onDraft = controller::update,
            onSubmit = controller::submit,
            onResend = controller::resend,
            onNext = controller::next,
            onClose = controller::dismiss
        )
    }
}

@Composable
fun InvitationForm(
    state: InvitationState,
    onDraft: (InvitationDraft) -> Unit,
    onSubmit: () -> Unit,
    onResend: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit
) {
    val draft = state.draft
    // Fields lock during a request and stay locked once an invitation exists. The result section
    // below reads role and assignNow from this same draft, so it must not change after submit.
    val editable = !state.busy && state.invitation == null
    SettingsModalContent(
        title = "新しい利用者を登録",
        actions = {
            TextButton(
                onClick = onClose,
                enabled = !state.busy,
                modifier = Modifier.testTag("invitation-close")
            ) { Text("キャンセル") }
            if (state.invitation == null) {
                // The submit button disappears after creation. From then on the only actions are
                // resend, next or close.
                Button(
                    onClick = onSubmit,
                    enabled = editable && draft.canSubmit(state.connections),
                    modifier = Modifier.testTag("invitation-submit")
                ) { Text("案内を送る") }
            }
        }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("invitation-fields"),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("利用するGmailを登録すると、ログインリンク付きの案内メールが届きます。")
            OutlinedTextField(
                value = draft.email,
                onValueChange = { onDraft(draft.copy(email = it.take(254))) },
                label = { Text("登録するGmailアドレス") },
                singleLine = true,
                enabled = editable,
                modifier = Modifier.fillMaxWidth().testTag("invitation-email")
            )
            if (state.invitation == null) {
                Text("役割")
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The first value of each pair is what is stored in the draft and used in the
                    // test tag. The second is only the visible label.
                    listOf("user" to "利用者", "admin" to "管理者").forEach { (role, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = draft.role == role,
                                onClick = { onDraft(draft.copy(role = role)) },
                                enabled = editable,
                                modifier = Modifier.testTag("invitation-role-$role")
                            )
                            Text(label)
                        }
                    }
                }
                Text("管理者は、人の登録とドライブの割当ができます。", style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = draft.assignNow,
                        onCheckedChange = { onDraft(draft.copy(assignNow = it)) },
                        enabled = editable,
                        modifier = Modifier.testTag("invitation-assign-now")
                    )
                    Text("Xdriveを同時に割り当てる")
                }
                if (draft.assignNow) {
                    Text("本人確認が済むと、この割当が有効になります。", style = MaterialTheme.typography.bodySmall)
                    // The hint is hidden while busy, so it does not flash while the connection
                    // list is still loading.
                    if (state.connections.isEmpty() && !state.busy) {
                        Text("接続先を取得できません。閉じてから開き直してください。")
                    }
                    // With zero or one connection no picker is drawn.
                    if (state.connections.size > 1) {
                        state.connections.forEachIndexed { index, connection ->
                            OutlinedButton(
                                onClick = { onDraft(draft.copy(connectionId = connection.connectionId)) },
                                enabled = editable
                            ) {
                                // The marker compares against the resolved assignment rather than
                                // the raw connectionId, so it shows the connection that will
                                // actually be used.
                                val selected = connection.connectionId == draft.assignment(state.connections)?.connectionId
                                // Labels are 1-based, so the connection at index 0 shows as "接続
                                // 1".
                                Text("${if (selected) "●" else "○"} 接続 ${index + 1}")
                            }
                        }
                    }
                    OutlinedTextField(
                        value = draft.targetUid,
                        onValueChange = { onDraft(draft.copy(targetUid = it.take(255))) },
                        label = { Text("Google登録Gmailのユーザーid") },
                        singleLine = true,
                        enabled = editable,
                        modifier = Modifier.fillMaxWidth().testTag("invitation-target")
                    )
                    Text("このIDがXdriveで見られる資料を共有します。", style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = draft.displayName,
                        onValueChange = { onDraft(draft.copy(displayName = it.take(255))) },
                        label = { Text("Caramel上の名前（任意）") },
                        singleLine = true,
                        enabled = editable,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("権限")
                    listOf("read" to "閲覧のみ", "write" to "書込み可能").forEach { (mode, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = draft.accessMode == mode,
                                onClick = { onDraft(draft.copy(accessMode = mode)) },
                                enabled = editable,
                                modifier = Modifier.testTag("invitation-access-$mode")
                            )
                            Text(label)
                        }
                    }
                }
            }
            if (state.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                Text("確認しています。")
            }
            state.message?.let {
                Text(it, modifier = Modifier.testTag("invitation-message"), color = MaterialTheme.colorScheme.error)
            }
            state.invitation?.let { created ->
                Text(created.deliveryMessage(), modifier = Modifier.testTag("invitation-result"))
                // The role shown here comes from the locked draft, not from the created
                // invitation.
                Text("登録した役割：" + if (draft.role == "admin") "管理者" else "利用者")
                if (draft.assignNow) Text("Xdriveの割当を設定しました。初回ログインから利用できます。")
                Text("メールのリンクを開き、登録したGoogleアカウントを選ぶだけで利用を始められます。")
                // Both follow-up actions are disabled while a resend or other request is running.
                OutlinedButton(onResend, enabled = !state.busy) { Text("リンクを再発行する") }
                TextButton(onNext, enabled = !state.busy) { Text("続けて登録する") }
            }
        }
    }
}
