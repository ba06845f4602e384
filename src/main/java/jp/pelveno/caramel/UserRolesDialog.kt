/*
 * Renders a modal for managing people's roles and account status, driven entirely by a
 * controller's state. UserRolesDialog wires the controller's state and methods into UserRolesForm,
 * which switches between three views: a scrollable people list, a picker for the selected person,
 * and a confirmation screen shown whenever state.confirm is true. The only local state is
 * showPeople, which chooses between list and picker; selection, chosen role, pending action, busy
 * flag and message all live in the state object and change only through the callbacks. While
 * state.busy is true, every control is disabled and back press or modal dismissal is ignored.
 */
package jp.pelveno.caramel

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun UserRolesDialog(controller: UserRolesController) {
  val state = controller.state
  // Back press and modal dismissal share the same busy guard, so a running request cannot be
  // abandoned by leaving the dialog.
  BackHandler(onBack = { if (!state.busy) controller.dismiss() })
  SettingsModal(onDismiss = { if (!state.busy) controller.dismiss() }) {
    UserRolesForm(
      state = state,
      onSelect = controller::select,
      onRole = controller::choose,
      onConfirm = controller::confirm,
      onBack = controller::back,
      onSave = controller::save,
      onReload = controller::reload,
      onClose = controller::dismiss,
      onLifecycle = controller::prepareLifecycle,
    )
  }
}

@Composable
fun UserRolesForm(
  state: UserRolesState,
  onSelect: (RoleUser) -> Unit,
  onRole: (String) -> Unit,
  onConfirm: () -> Unit,
  onBack: () -> Unit,
  onSave: () -> Unit,
  onReload: () -> Unit,
  onClose: () -> Unit,
  onLifecycle: (String) -> Unit = {},
) {
  // Starts true so the list is the first view; it is remembered only while the form stays
  // composed.
  var showPeople by remember { mutableStateOf(true) }
  val peopleScrollState = rememberScrollState()
  // Keyed on the selected targetId, so it runs on every selection change but only forces the list
  // back when the selection becomes null; switching from one person to another keeps the picker
  // open.
  LaunchedEffect(state.selected?.targetId) { if (state.selected == null) showPeople = true }
  val lifecycleAction = state.action
  // Confirm with an action uses that action's label, confirm without one uses the role-change
  // title, and every other view uses the management title.
  val title =
    if (state.confirm)
      if (lifecycleAction != null) userLifecycleLabel(lifecycleAction) else "役割の変更を確認"
    else "利用者の管理"
  SettingsModalContent(
    title = title,
    actions = {
      TextButton(onClick = onClose, enabled = !state.busy) { Text("閉じる") }
      if (state.confirm) {
        TextButton(onClick = onBack, enabled = !state.busy) { Text("戻る") }
        // The save button turns to the error color only for "delete", and its text is the action
        // label, or the plain change label when no action is pending.
        Button(
          onClick = onSave,
          modifier = Modifier.testTag("roles-save"),
          enabled = !state.busy,
          colors = if (state.action == "delete") ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors(),
        ) { Text(state.action?.let(::userLifecycleLabel) ?: "変更する") }
      } else if (!showPeople) {
        // Shown only in the picker view. It is enabled only when the chosen role differs from the
        // person's current role, so a no-op change cannot be confirmed: for example, selected.role
        // "user" with state.role "user" leaves it disabled.
        Button(
          onClick = onConfirm,
          modifier = Modifier.testTag("roles-confirm"),
          enabled = !state.busy && state.selected != null && state.role != state.selected?.role,
        ) { Text("次へ") }
      }
    },
  ) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      if (state.busy) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text("確認しています。")
      }
      // The message is shown above whichever of the three views is active.
      state.message?.let { Text(it, modifier = Modifier.testTag("roles-message")) }
      if (state.confirm) {
        // weight(1f) gives the body the remaining height so it scrolls inside the modal.
        Column(
          modifier = Modifier.weight(1f).fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .testTag("roles-confirm-body"),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // Name and email fall back to empty text if nothing is selected.
          Text(state.selected?.name ?: "")
          Text(state.selected?.email ?: "")
          // With an action, its description is shown. Otherwise an old → new line is shown, such
          // as the labels for "user" → "admin". The elvis branch runs only when action is null,
          // because let returns a non-null Unit.
          state.action?.let { Text(userLifecycleDescription(it)) }
            ?: Text("${roleLabel(state.selected?.role ?: "")} → ${roleLabel(state.role)}")
        }
      } else if (showPeople) {
        OutlinedButton(onClick = onReload, enabled = !state.busy) { Text("読み込み直す") }
        // Suppressed while busy so a reload in progress does not show the empty-list text.
        if (state.items.isEmpty() && !state.busy) Text("表示できる人はいません。")
        if (state.truncated) Text("表示件数の上限に達しています。")
        // Uses the scroll state held at the top of the form, so the list keeps its position after
        // a trip to the picker, even though this Column leaves composition.
        Column(
          modifier = Modifier.weight(1f).fillMaxWidth()
            .verticalScroll(peopleScrollState)
            .testTag("roles-people"),
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          for (user in state.items) {
            // Selection is reported to the controller before the view switches to the picker.
            OutlinedButton(
              onClick = {
                onSelect(user)
                showPeople = false
              },
              modifier = Modifier.fillMaxWidth().testTag("roles-person-${user.targetId}"),
              enabled = !state.busy,
            ) {
              Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                // The email fills in for a blank name, and the separate email line below is then
                // skipped to avoid showing it twice.
                val personTitle = user.name.ifBlank { user.email }
                // Compares with the current selection by equality to draw a filled or empty
                // marker.
                val mark = if (state.selected == user) "● " else "○ "
                Text("$mark$personTitle")
                if (user.name.isNotBlank())
                  Text(user.email, style = MaterialTheme.typography.bodySmall)
                Text("役割：${roleLabel(user.role)}")
                // Only "pending" gets its own text; any other status that is not "registered",
                // including "disabled", gets the stopped-use text.
                if (user.status != "registered") {
                  Text(
                    when (user.status) {
                      "pending" -> "本人確認待ち"
                      else -> "利用停止中"
                    }
                  )
                }
              }
            }
          }
        }
      } else {
        // Measures the height left for the picker. Below 260dp, spacing tightens, the current role
        // moves into the top row, and name and email share one line.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
          val compactPicker = maxHeight < 260.dp
          Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(if (compactPicker) 4.dp else 12.dp),
          ) {
            FlowRow(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              // Returns to the list without clearing the selection.
              TextButton(
                onClick = { showPeople = true },
                modifier = Modifier.testTag("roles-choose-person"),
                enabled = !state.busy,
              ) { Text("表示する") }
              // The status toggle is hidden for "pending" people, but delete is still offered.
              // "disabled" maps to "enable" and any other status maps to "disable". Both buttons
              // stay disabled until lifecycleVersion is non-null.
              state.selected?.let { current ->
                if (current.status != "pending") {
                  OutlinedButton(
                    onClick = { onLifecycle(if (current.status == "disabled") "enable" else "disable") },
                    modifier = Modifier.testTag("roles-lifecycle-status"),
                    enabled = !state.busy && current.lifecycleVersion != null,
                  ) { Text(userLifecycleLabel(if (current.status == "disabled") "enable" else "disable")) }
                }
                OutlinedButton(
                  onClick = { onLifecycle("delete") },
                  modifier = Modifier.testTag("roles-lifecycle-delete"),
                  enabled = !state.busy && current.lifecycleVersion != null,
                ) { Text("登録を削除") }
              }
              if (compactPicker) {
                // The fixed 48dp box vertically lines up the role text with the buttons around it
                // in the flow row.
                Box(modifier = Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                  Text(
                    "現在の役割：${roleLabel(state.selected?.role ?: "")}",
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
            }
            // This region scrolls on its own so the radio buttons stay reachable when height is
            // short.
            Column(
              modifier = Modifier.weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .testTag("roles-fields"),
              verticalArrangement = Arrangement.spacedBy(if (compactPicker) 4.dp else 12.dp),
            ) {
              state.selected?.let { current ->
                if (compactPicker) {
                  Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                  ) {
                    // In compact mode, name and email each take half the row and are cut to one
                    // line with an ellipsis.
                    Text(
                      current.name.ifBlank { current.email },
                      modifier = Modifier.weight(1f),
                      overflow = TextOverflow.Ellipsis,
                      maxLines = 1,
                    )
                    Text(
                      current.email,
                      modifier = Modifier.weight(1f),
                      overflow = TextOverflow.Ellipsis,
                      maxLines = 1,
                    )
                  }
                } else {
                  Text(
                    current.name.ifBlank { current.email },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                  )
                  // The roomier layout lets the email wrap to two lines before it is cut.
                  Text(
                    current.email,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                  )
                  Text("現在の役割：${roleLabel(current.role)}")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                  // Only these two role values can be chosen; a state.role outside them leaves
                  // both radios unselected.
                  listOf("user" to "利用者", "admin" to "管理者").forEach { (value, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                      RadioButton(
                        selected = state.role == value,
                        onClick = { onRole(value) },
                        modifier = Modifier.testTag("roles-$value"),
                        enabled = !state.busy,
                      )
                      Text(label)
                    }
                  }
                }
                Text(
                  "管理者は、人の登録とドライブの割当ができます。",
                  style = MaterialTheme.typography.bodySmall,
                )
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Any action other than "disable" or "enable" falls through to the delete label.
 */
fun userLifecycleLabel(action: String) =
  when (action) {
    "disable" -> "利用を停止"
    "enable" -> "利用を再開"
    else -> "登録を削除"
  }

/**
 * Uses the same fallback as the label function, so the delete text covers every other action; the
 * embedded \n splits it into three lines.
 */
fun userLifecycleDescription(action: String) =
  when (action) {
    "disable" -> "Caramelにログインできなくなります。ドライブの割当は残ります。"
    "enable" -> "Caramelの利用を再開します。本人がもう一度ログインすると使えます。"
    else ->
      "Caramelへの登録とドライブの割当を削除します。\nXdriveの利用者とファイルは削除しません。\nもう一度使うには、新しく登録してください。"
  }
