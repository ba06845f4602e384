/*
 * Shows a full-screen audit log dialog in which the user filters, pages through and inspects
 * entries and saves them as a CSV file. AuditDialog owns the dialog window and the document-picker
 * round trip for the export, AuditContent lays out the filter grid, the entry list and the footer
 * buttons, and AuditChoice renders the fixed-option filters as dropdowns. All display data comes
 * from AuditState, and every user action is forwarded to AuditController rather than changing
 * local state. The only local state is the pending export and each dropdown's open flag.
 */
package jp.pelveno.caramel

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable fun AuditDialog(state: AuditState, controller: AuditController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the owner and CSV text between asking the controller for an export and the picker
    // returning a target file, because the launcher callback only receives the chosen Uri.
    var exported by remember { mutableStateOf<Pair<AuditOwner, String>?>(null) }
    // Drop a pending export once auditing is turned off.
    LaunchedEffect(state.enabled) { if (!state.enabled) exported = null }
    // The launcher is registered before the early return below, so it keeps a stable place in
    // composition and can still receive the picker result when the dialog is closed.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri ->
        val pending = exported
        // Clearing before the checks means any picker result, including a cancel with a null Uri,
        // uses up the pending export, so a later result never writes stale CSV.
        exported = null
        // The write happens only when a file was chosen and the controller still owns the owner
        // recorded at export time; otherwise the CSV is silently discarded.
        if (uri != null && pending != null && controller.owns(pending.first)) scope.launch {
            saveAuditCsv(controller, pending, context, uri)
        }
    }
    if (!state.opened) return
    Dialog(
        onDismissRequest = { controller.dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The dialog opts out of platform width and system-window fitting, so the safe-drawing and
        // IME insets are applied here to keep the content clear of system bars and the keyboard.
        Box(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Surface(Modifier.fillMaxSize()) {
                AuditContent(state, controller) {
                    // The callback stores the pending export before launching the picker, so the
                    // result handler above can find it; the suggested value is passed to the
                    // picker as the initial file name.
                    controller.export { owner, suggested, csv ->
                        exported = owner to csv
                        launcher.launch(suggested)
                    }
                }
            }
        }
    }
}
@Composable
fun AuditContent(state: AuditState, controller: AuditController, export: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Short windows get tighter padding and no title.
        val compact = maxHeight < 240.dp
        Column(
            Modifier.fillMaxSize().padding(if (compact) 8.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!compact) Text(
                if (state.detail == null) "監査ログ" else "監査ログの詳細",
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            // Weight 1 makes this scrolling body take all the height left between the title and
            // the bottom message and buttons, so those stay visible.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().testTag("audit-body")) {
                // Width picks the grid: 600dp gives 2 filter columns, and 3 columns also switches
                // the entries to a table with a header row.
                val columns = when { maxWidth >= 760.dp -> 3; maxWidth >= 480.dp -> 2; else -> 1 }
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // While a detail entry is set, only its JSON and a back button are shown;
                    // returning from the Column lambda skips the filters and the list.
                    state.detail?.let { detail ->
                        SelectionContainer {
                            Text(
                                auditJson.encodeToString(JsonObject.serializer(), detail),
                                modifier = Modifier.testTag("audit-detail"))
                        }
                        // Passing null to detail leaves the detail view and shows the list again.
                        OutlinedButton(
                            { controller.detail(null) },
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text("一覧に戻る") }
                        return@Column
                    }
                    Text("操作とアクセスの記録を90日間表示します。行を選ぶと詳細を確認できます。")
                    // The filter entries are split into rows of the column count; with five
                    // entries and 2 columns the rows hold 2, 2 and 1 fields.
                    AUDIT_FIELDS.entries.toList().chunked(columns).forEach { fields ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            fields.forEach { (key, label) ->
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top){
                                // These three keys have a fixed set of values, so they get a
                                // dropdown, while every other key is typed freely into a text
                                // field.
                                if (key in setOf("action", "severity", "source")) {
                                    AuditChoice(key, label, state, controller)
                                } else {
                                    OutlinedTextField(
                                        value = state.filters[key].orEmpty(),
                                        onValueChange = { value ->
                                            controller.edit(key, value)
                                        },
                                        modifier =
                                            Modifier.fillMaxWidth().testTag("audit-filter-$key"),
                                        enabled = !state.busy,
                                        label = { Text(label) },
                                        singleLine = true) } }
                            }
                            // Fills a short last row with weighted spacers so its fields keep the
                            // same width as in full rows; a single field in a 2-column grid gets
                            // one spacer.
                            repeat(columns - fields.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    Text("日時は 年-月-日T時:分（端末の時刻）で入力してください。")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Both buttons are disabled while busy so that a new query cannot start
                        // during one in progress.
                        Button(
                            { controller.apply() }, Modifier
                                .heightIn(min = 48.dp).testTag("audit-apply"),
                            enabled = !state.busy,
                        ) { Text("絞り込み") }
                        OutlinedButton(
                            { controller.resetFilters() }, Modifier.heightIn(min = 48.dp),
                            enabled = !state.busy,
                        ) { Text("既定に戻す") }
                    }
                    HorizontalDivider()
                    // The empty-result text is held back while busy, so it does not show during a
                    // load that may still return entries.
                    if (state.rows.isEmpty() && !state.busy) Text("一致する監査ログはありません。条件を変更して確認できます。")
                    // The five header labels line up with the five cells each table row builds
                    // below.
                    if (columns == 3) Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        listOf("日時・重要度", "操作・結果", "実行者", "対象", "操作元・IP")
                            .forEach { Text(it, Modifier.weight(1f), fontWeight = FontWeight.Bold) }
                    }
                    // Each entry is a clickable table row in the 3-column layout and a stacked
                    // card otherwise; in the card, the first line turns the error colour when the
                    // severity field equals critical.
                    state.rows.forEach { row ->
                        if (columns == 3) Row(
                            Modifier.fillMaxWidth()
                                .clickable { controller.detail(row) }
                                .padding(vertical = 12.dp).testTag("audit-row"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Context source and IP are read from the entry's context part, and a
                            // blank IP is shown as a dash so the cell is never empty.
                            listOf(
                                "${auditTime(row)}\n${auditSeverity(row)}",
                                "${row.auditText("action")}\n${auditResult(row)}",
                                auditActor(row),
                                auditTarget(row),
                                "${row.auditPart("context").auditText("source")}\n${row.auditPart("context").auditText("ip").ifBlank{"—"}}",
                            ).forEach { Text(it, Modifier.weight(1f)) }
                        } else Column(
                            Modifier.fillMaxWidth().clickable { controller.detail(row) }
                                .padding(vertical = 12.dp).testTag("audit-row"),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) { Text("${auditTime(row)}  ${auditSeverity(row)}  ${auditResult(row)}",color=if(row.auditText("severity")=="critical")
                                MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,fontWeight=FontWeight.SemiBold); Text(row.auditText("action"), fontWeight = FontWeight.Bold)
                            Text("実行者：${auditActor(row)}")
                            Text("対象：${auditTarget(row)}")
                            Text("操作元：${row.auditPart("context").auditText("source")}  IP：${row.auditPart("context").auditText("ip").ifBlank{"—"}}")
                        }
                        HorizontalDivider()
                    }
                    // The load-more button appears only while the state holds a cursor, so it
                    // disappears once no further page is indicated.
                    if (state.cursor != null) OutlinedButton(
                        { controller.more() }, Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp).testTag("audit-more"),
                        enabled = !state.busy,
                    ) { Text("さらに読み込む") }
                    if (state.rows.isNotEmpty()) Text("${state.rows.size}件を表示")
                }
            }
            // The progress bar and message sit outside the scrolling body, so they stay visible
            // however far the list is scrolled.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.message.isNotBlank()) {
                Text(state.message, modifier = Modifier.testTag("audit-message"))
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Export is disabled while busy, but the close button next to it is always enabled
                // so the dialog can be dismissed during a load.
                OutlinedButton(
                    export, Modifier.weight(1f)
                        .heightIn(min = 48.dp).testTag("audit-export"),
                    enabled = !state.busy,
                ) { Text("CSVを保存") }
                TextButton(
                    { controller.dismiss() }, Modifier.weight(1f)
                        .heightIn(min = 48.dp).testTag("audit-close"),
                ) { Text("閉じる") }
            }
        }
    }
}
/**
 * Renders one filter as a button that opens a menu; choosing an item closes the menu and sends the
 * option's value to the controller as that filter's new value.
 */
@Composable
private fun AuditChoice(key: String, label: String, state: AuditState, controller: AuditController) {
    var open by remember { mutableStateOf(false) }
    // The first option of every list has an empty value, matching the empty filter that orEmpty
    // yields for an unset key. Action options come from the state's action list, using each name
    // as both value and label.
    val options = if (key == "action") listOf("" to "すべて") +
        state.actions.map { it to it } else if (key == "severity") listOf(
        "" to "すべて", "info" to "情報", "warn" to "警告", "critical" to "重大",
    ) else listOf(
        "" to "すべて", "web" to "ブラウザー", "windows" to "Windows",
        "android" to "Android", "ai" to "AI", "system" to "システム",
    )
    Box {
        OutlinedButton(
            { open = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !state.busy,
        ) {
            val value = state.filters[key].orEmpty()
            // The button shows the label of the option whose value matches the current filter; if
            // no option matches, nothing follows the separator.
            Text("$label：${options.firstOrNull { it.first == value }?.second ?: ""}")
        }
        DropdownMenu(
            open, { open = false },
        ) {
            options.forEach { (value, text) ->
                DropdownMenuItem({ Text(text) }, {
                    open = false
                    controller.edit(key, value)
                })
            }
        }
    }
}

val backToListLabel: @Composable RowScope.() -> Unit = { Text("一覧へ戻る") }
val applyAndUpdateLabel: @Composable RowScope.() -> Unit = { Text("適用・更新") }
val resetLabel: @Composable RowScope.() -> Unit = { Text("リセット") }
val loadMoreLabel: @Composable RowScope.() -> Unit = { Text("続きを読み込む") }
val saveCsvLabel: @Composable RowScope.() -> Unit = { Text("CSVを保存") }
/**
 * Same text as aiInputCloseLabel, but a separate value; edit both to keep them alike.
 */
val closeLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }
