/*
 * Draws one row of a trash list inside a lazy list, with a checkbox, the entry's name, its
 * original location, its deletion time, and an optional status line. TrashItemContent holds the
 * entries, the shared selection and busy state, a writable flag, the controller and a map of
 * failures keyed by entry id. The caller invokes it with an index from an items scope. Row taps
 * and checkbox taps both go through handlers built from the controller and the entry.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class TrashItemContent(
    private val items: List<TrashEntry>,
    private val state: DriveResourcesState,
    private val writable: Boolean,
    private val controller: DriveResourcesController,
    private val failures: Map<String, TrashResult>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        val selected = entry.id in state.selected
        // Every condition must hold for the row to be enabled. A read-only list, an entry that
        // cannot be operated on, or a busy state disables both the row and the checkbox, though
        // the checkmark still reflects the selection.
        val enabled = writable && entry.canOperate && !state.busy
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(126.dp)
                .toggleable(
                    value = selected,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = remember(controller, entry) { SelectRowToggle(controller, entry) })
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Uses the same selected and enabled values as the row toggle, so the two stay in
            // step. The test tag is unique for each entry id.
            Checkbox(
                checked = selected,
                onCheckedChange =
                    remember(controller, entry) { SelectCheckboxToggle(controller, entry) },
                enabled = enabled, modifier = Modifier.testTag("trash-select-${entry.id}")
            )
            Column(
                Modifier.weight(1f)
            ) {
                // Only the name is made copyable.
                SelectionContainer {
                    SelectableEntryDetail(entry)
                }
                Text(
                    "元の場所：${entry.location}", overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                // Falls back to the raw value when deletedAt is not epoch seconds
                Text(
                    "削除日時：${
                        runCatching {
                            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
                                .withZone(ZoneId.systemDefault())
                                .format(Instant.ofEpochSecond(entry.deletedAt.toLong()))
                        }.getOrDefault(entry.deletedAt)
                    }", style = MaterialTheme.typography.bodySmall
                )
                val failure = failures[entry.id]
                // An entry that cannot be operated on shows its notice instead of any recorded
                // failure. Entries with no failure and no notice show nothing here.
                if (!entry.canOperate) {
                    Text(
                        "Xdrive側で同名・同日時の項目を区別できません。", maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (failure != null) {
                    Text(
                        "${failure.status.label} ${failure.reason}", maxLines = 2,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider()
    }
}

/** The trashed item's name, selectable for copying. */
@Composable
internal fun SelectableEntryDetail(entry: TrashEntry) {
    // Long names wrap to at most two lines, then end with an ellipsis.
    Text(entry.name, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
}
