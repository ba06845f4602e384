/*
 * Renders the drive settings dialog on top of a DriveSettingsController, reading its state for
 * what to show and calling it for every action. Beside that state, the dialog keeps two pieces of
 * local state: a pending confirmation and an open candidate chooser. Each is drawn as its own
 * AlertDialog after the settings modal. Section pieces and fields receive confirm and choose,
 * which only store a request. The request's apply or picked callback runs later, from a button in
 * those dialogs. Generic fields keep a local map of edited values, and only the entries that
 * differ from the page's values are sent with the save action.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * Short handle for the singleton whose members are passed below as whole button contents and as
 * the chooser's title.
 */
private val D = ComposableSingletonsDriveSettingsDialog

/**
 * The drive's settings by section. Generic fields are edited by their kind and saved together
 * ("save" with the changed keys); the security, tag, group folder and image pieces bring their own
 * actions. A change that asks for confirmation waits for 確定, and user or group choices come from
 * the section's candidate search.
 */
@Composable
fun DriveSettingsDialog(controller: DriveSettingsController, onDismiss: () -> Unit) {
    val state = controller.state
    // Holds at most one pending confirmation; a second request replaces the first before the user
    // answers it.
    var confirmation by remember { mutableStateOf<SettingConfirmation?>(null) }
    // The triple is (list groups only, item passed to search, callback for the picked candidate);
    // null means no chooser is open.
    var chooser by remember { mutableStateOf<Triple<Boolean, String, (ShareCandidate) -> Unit>?>(null) }
    val confirm: (SettingConfirmation) -> Unit = { confirmation = it }
    // choose only opens the chooser; the picked callback runs later, from a candidate button,
    // after the chooser has been closed.
    val choose: (Boolean, String, (ShareCandidate) -> Unit) -> Unit = { groups, item, picked -> chooser = Triple(groups, item, picked) }
    SettingsModal(onDismiss) {
        SettingsModalContent(
            title = "Xdriveの設定",
            actions = {
                TextButton(controller::reload, enabled = !state.busy, content = D.reloadLabel)
                TextButton(onDismiss, content = D.closeLabel)
            },
        ) {
            LazyRow(Modifier.testTag("settings-sections")) {
                // Chips follow driveSettingsSections in its entry order; the chip for
                // state.section is marked selected, and every chip is disabled while busy.
                items(driveSettingsSections.entries.toList()) { (key, label) ->
                    FilterChip(key == state.section, { controller.select(key) }, { Text(label) }, enabled = !state.busy)
                }
            }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Error and notice are independent, so both can be shown at once.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            val page = state.page
            if (page != null) {
                // Fields and section pieces are editable only when the page is writable, nothing
                // is running and no reload is required; otherwise they stay visible but disabled.
                val enabled = page.writable && !state.busy && !state.requiresReload
                // weight(1f) gives the scrolling column whatever height is left in the modal
                // content's column.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SettingFields(page, controller, enabled, choose)
                    // Sections not named here show only their generic fields.
                    when (page.section) {
                        "security" -> SettingsSecurity(controller, enabled, confirm)
                        "tags" -> SettingsTags(controller, enabled, confirm)
                        "groupfolders" -> SettingsGroupFolders(controller, enabled, choose, confirm)
                        "profile", "theme" -> SettingsImages(controller, enabled, page.section, confirm)
                    }
                }
            }
        }
    }
    // Confirm clears the pending value and then calls apply; dismissing or cancelling only clears
    // it, so the change is never applied.
    confirmation?.let { pending ->
        AlertDialog(
            onDismissRequest = { confirmation = null },
            confirmButton = { TextButton({ confirmation = null; pending.apply() }, content = D.confirmLabel) },
            dismissButton = { TextButton({ confirmation = null }, content = D.cancelLabel) },
            title = { Text(pending.title) },
            text = { Text(pending.message) },
        )
    }
    chooser?.let { (groups, item, picked) ->
        var query by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { chooser = null },
            confirmButton = { TextButton({ controller.search(query, item) }, enabled = !state.busy && query.isNotBlank(), content = D.searchLabel) },
            dismissButton = { TextButton({ chooser = null }, content = D.closeChooserLabel) },
            title = D.searchTitle,
            text = {
                Column {
                    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().testTag("settings-search"), singleLine = true)
                    // In group mode only candidates of type "group" are listed, otherwise all of
                    // them; picking one closes the chooser before calling picked.
                    state.candidates.filter { !groups || it.type == "group" }.forEach { candidate ->
                        TextButton({ chooser = null; picked(candidate) }) { Text("${candidate.displayName}（${candidate.id}）") }
                    }
                }
            },
        )
    }
}

/** The section's generic fields, edited by kind and saved together with the "save" action. */
@Composable
private fun SettingFields(
    page: DriveSettingsPage,
    controller: DriveSettingsController,
    enabled: Boolean,
    choose: (Boolean, String, (ShareCandidate) -> Unit) -> Unit,
) {
    // Edited values by field key, rebuilt from the page whenever page.snapshot changes; editing
    // never touches page.fields itself.
    var values by remember(page.snapshot) { mutableStateOf(page.fields.associate { it.key to it.value }) }
    // An empty page draws nothing here, not even the save button or the divider.
    if (page.fields.isEmpty()) return
    page.fields.forEach { field ->
        val value = values[field.key] ?: field.value
        val editable = enabled && field.editable
        // Each edit replaces the whole map with one key changed, which gives Compose a new value
        // to observe.
        val set = { next: String -> values = values + (field.key to next) }
        Column(Modifier.fillMaxWidth()) {
            when {
                field.kind == "toggle" -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(field.label, Modifier.weight(1f))
                    // Toggles are stored as "1" or "0"; any other value, such as "true", shows as
                    // off.
                    Switch(value == "1", { set(if (it) "1" else "0") }, enabled = editable)
                }
                field.kind == "permissions" -> {
                    Text(field.label)
                    // Permissions are held as a decimal string; a value that is not a number shows
                    // as 0, and the Int handed back is stored as its string.
                    SettingsPermissions(value.toIntOrNull() ?: 0, editable) { set(it.toString()) }
                }
                field.kind == "groups" -> {
                    Text(field.label)
                    // The value is a JSON array of strings such as ["a","b"]; anything that does
                    // not parse shows as no groups, and a later add then writes a fresh array,
                    // e.g. ["picked"].
                    val groups = runCatching { wireJson.parseToJsonElement(value).jsonArray.map { it.jsonPrimitive.content } }.getOrDefault(emptyList())
                    groups.forEach { group ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(group, Modifier.weight(1f))
                            // Removes the group and rewrites the array, so ["a","b"] becomes
                            // ["b"].
                            TextButton({ set(JsonArray((groups - group).map(::JsonPrimitive)).toString()) }, enabled = editable, content = D.removeGroupLabel)
                        }
                    }
                    TextButton({
                        // Opens the chooser in group mode with an empty item; distinct() drops a
                        // repeat, so picking "b" for ["a","b"] leaves ["a","b"].
                        choose(true, "") { picked -> set(JsonArray((groups + picked.id).distinct().map(::JsonPrimitive)).toString()) }
                    }, enabled = editable, content = D.addGroupLabel)
                }
                // Any field with choices becomes a select, whatever its kind; each choice is both
                // key and label, and LinkedHashMap keeps their order.
                field.kind == "frequency" || field.choices.isNotEmpty() -> {
                    Text(field.label)
                    SettingsSelect(value, LinkedHashMap(field.choices.associateWith { it }), editable, set)
                }
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Number fields drop every non-digit, so typing "1,5a" stores "15"; multiline
                    // fields show at least three lines.
                    OutlinedTextField(
                        value,
                        { set(if (field.kind == "number") it.filter(Char::isDigit) else it) },
                        Modifier.weight(1f).testTag("setting-${field.key}"),
                        enabled = editable,
                        label = { Text(field.label) },
                        singleLine = field.kind != "multiline",
                        minLines = if (field.kind == "multiline") 3 else 1,
                    )
                    if (field.kind == "color") {
                        // A swatch is shown only when parseColor accepts the value, e.g.
                        // "#ff0000"; a parse failure is caught and leaves no swatch.
                        val color = runCatching { Color(android.graphics.Color.parseColor(value)) }.getOrNull()
                        if (color != null) Box(Modifier.size(32.dp).background(color))
                    }
                }
            }
            if (field.help.isNotBlank()) Text(field.help, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Keeps only values that differ from the page's current value, so typing a value and then
    // restoring the original leaves nothing to save.
    val changed = values.filter { (key, value) -> page.fields.first { it.key == key }.value != value }
    // Save stays disabled until something differs and sends only the changed keys with the "save"
    // action.
    Button({ controller.change("save", changed) }, enabled = enabled && changed.isNotEmpty(), content = D.saveLabel)
    HorizontalDivider()
}
