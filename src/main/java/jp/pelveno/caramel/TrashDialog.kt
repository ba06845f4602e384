/*
 * Shows storage usage and a trash dialog built from the controller's state. StorageIndicator
 * prints used and total bytes, adding a bar when both are known. TrashDialog lists state.items
 * through TrashItemContent, giving it a map of results keyed by entry id, plus selection, restore,
 * delete and resume controls when writable. Restore and delete buttons only set the local
 * pendingAction, and only the confirm button of the follow-up ManagedEditor passes that action to
 * controller.changeSelected.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun StorageIndicator(state: DriveResourcesState) {
  val storage = state.storage
  Column(
    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
  ) {
    Text("接続ユーザーの使用容量", style = MaterialTheme.typography.bodySmall)
    // A null storage shows storageError if there is one, otherwise the loading text.
    when (storage) {
      null -> Text(state.storageError ?: "取得中…", style = MaterialTheme.typography.bodySmall)
      else -> {
        Text(
          "${storage.used?.let(::settingsBytes) ?: "不明"} / ${storage.total?.let(::settingsBytes) ?: "上限なし・不明"}",
          style = MaterialTheme.typography.bodyMedium,
        )
        val used = storage.used
        val total = storage.total
        // The bar needs both values and a positive total, which also rules out dividing by zero;
        // used 3 and total 12 give 0.25, and coerceIn caps used above total at 1.
        if (used != null && total != null && total > 0) {
          LinearProgressIndicator(
            progress = { (used.toFloat() / total).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
          )
        }
      }
    }
  }
}

@Composable
internal fun TrashDialog(controller: DriveResourcesController, writable: Boolean) {
  val state = controller.state
  // Holds "restore" or "delete" between the button click and the confirmation; null means no
  // confirmation is shown.
  var pendingAction by remember { mutableStateOf<String?>(null) }
  // Rebuilt only when state.results changes; with duplicate entry ids, associateBy keeps the last
  // result.
  val resultsById = remember(state.results) { state.results.associateBy { it.entry.id } }
  val selectedCount = state.selected.size
  // While changing, the left action becomes cancel via stopBatch instead of reload, and closing is
  // labelled as letting the work continue.
  SettingsModal(onDismiss = controller::hide) {
    SettingsModalContent(
      title = "ゴミ箱",
      actions = {
        if (state.changing) TextButton(onClick = controller::stopBatch) { Text("キャンセル") }
        else TextButton(onClick = controller::reload, enabled = !state.busy) { Text("更新") }
        TextButton(onClick = controller::hide) { Text(if (state.changing) "閉じて続行" else "閉じる") }
      },
    ) {
      if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
      state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, maxLines = 3) }
      state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
      if (state.changing) {
        // Counts only COMPLETE results against all results, so 3 complete of 10 reads 3 / 10.
        val done = state.results.count { it.status == TrashResultStatus.COMPLETE }
        Text("${done} / ${state.results.size}件完了。閉じても処理は続きます。", style = MaterialTheme.typography.bodySmall)
      }
      if (writable) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          Text("選択 ${selectedCount} 件", modifier = Modifier.weight(1f))
          TextButton(onClick = controller::selectAll, modifier = Modifier.testTag("trash-select-all"), enabled = !state.busy) {
            Text("この結果すべて")
          }
          TextButton(onClick = controller::clearSelection, enabled = !state.busy && selectedCount > 0) {
            Text("解除")
          }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
          OutlinedButton(
            onClick = { pendingAction = "restore" },
            modifier = Modifier.testTag("trash-restore-selected"),
            enabled = selectedCount > 0 && !state.busy,
          ) { Text("元へ復帰") }
          OutlinedButton(
            onClick = { pendingAction = "delete" },
            modifier = Modifier.testTag("trash-delete-selected"),
            enabled = selectedCount > 0 && !state.busy,
          ) { Text("完全に削除") }
        }
        // Resume appears only when idle and at least one result is still WAITING.
        if (!state.busy && state.results.any { it.status == TrashResultStatus.WAITING }) TextButton(onClick = controller::resumeBatch, modifier = Modifier.testTag("trash-resume")) { Text("続きから") }
      }
      // Only an explicit false counts, so items whose canOperate is null are not reported as
      // inoperable.
      val nonOperable = state.items.count { it.canOperate == false }
      // Without a page, the total falls back to the number of loaded items.
      Text("表示 ${state.items.size} / ${state.page?.total ?: state.items.size}件" + if (nonOperable > 0) "（識別できず操作不可 ${nonOperable} 件）" else "", style = MaterialTheme.typography.bodySmall)
      LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth().testTag("trash-list")) {
        val rows = TrashItemContent(state.items, state, writable, controller, resultsById)
        // Item ids serve as LazyColumn keys, so each id must be unique within state.items.
        items(state.items.size, key = { state.items[it].id }) { index -> with(rows) { invoke(index) } }
        // Loading more is blocked while busy or when a reload is required.
        if (state.page?.next != null) item { OutlinedButton(onClick = controller::more, enabled = !state.busy && !state.requiresReload) { Text("次の100件") } }
        // The empty message shows only when idle with no error; requiresReload switches it to a
        // hint that results are shown above.
        if (state.items.isEmpty() && !state.busy && state.error == null) item { Text(if (state.requiresReload) "処理結果は上に表示しています。再読込で現在のゴミ箱を確認できます。" else "ゴミ箱は空です。") }
      }
    }
  }
  // Confirming clears pendingAction before calling changeSelected, so the editor closes whatever
  // that call does; cancel only clears it.
  pendingAction?.let { action ->
    ManagedEditor(
      onDismissRequest = { pendingAction = null },
      title = { Text(if (action == "restore") "${selectedCount} 件を復元" else "${selectedCount} 件を完全に削除") },
      text = { Text(if (action == "restore") "選択した ${selectedCount} 件を元の場所へ復元します。同名の項目を上書きしません。" else "選択した ${selectedCount} 件を完全に削除します。この操作は取り消せません。") },
      confirmButton = { Button(onClick = { pendingAction = null; controller.changeSelected(action) }, modifier = Modifier.testTag("trash-confirm")) { Text(if (action == "restore") "復元する" else "完全に削除する") } },
      dismissButton = { TextButton(onClick = { pendingAction = null }) { Text("キャンセル") } },
    )
  }
}
