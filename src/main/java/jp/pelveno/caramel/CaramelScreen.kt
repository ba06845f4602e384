/*
 * Draws the app from one ScreenState and sends user actions to ScreenActions callbacks, keeping
 * only menu-open flags and dialog text fields as local state. The profile chooses between sign-in
 * and the signed-in view, and inside that the scope chooses between the drive list and a folder.
 * Permissions decide what is offered: the scope's accessMode gates every write, and the can checks
 * on each entry or folder gate individual actions. Dialogs are drawn from nullable fields of the
 * state, so clearing a field closes its dialog.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import jp.pelveno.caramel.preview.PreviewKind
import jp.pelveno.caramel.preview.previewKind

private val L = ComposableSingletonsCaramelScreen

/**
 * The main screen: Google sign-in, then the drive list, then the open folder with its entries,
 * selection bar, favorites, storage, the AI entry and the account menu, plus the screen's own
 * dialogs (name, delete, share links, destination picker) and the notice.
 */
@Composable
fun CaramelScreen(
    screen: ScreenState,
    actions: ScreenActions,
    resourcesState: DriveResourcesState,
    favoritesState: FavoritesState,
) {
    // safeDrawingPadding keeps content clear of system bars and cutouts; the busy bar and the
    // notice sit under whichever view is shown.
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp)) {
        val profile = screen.profile
        if (profile == null) {
            SignIn(screen, actions)
        } else {
            // Keyed on the account id, so the audit check runs once per signed-in account and
            // again when the account changes, not on each recomposition.
            LaunchedEffect(profile.accountId) { actions.auditCheck() }
            AccountBar(screen, profile, actions)
            if (screen.scope == null) DriveList(profile, actions) else Folder(screen, actions, resourcesState, favoritesState)
        }
        // Progress text appears only while busy, even when screen.progress is set at other times.
        if (screen.busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
            screen.progress?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        // Tapping dismisses by the notice's id; error notices use the error container colour.
        screen.notice?.let { notice ->
            Surface(
                Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { actions.dismissNotice(notice.id) },
                shape = RoundedCornerShape(8.dp),
                color = if (notice.error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
            ) { Text(notice.text, Modifier.padding(12.dp)) }
        }
    }
    // The dialogs sit outside the Column because they open in their own windows; each shows while
    // its state field is non-null, so several can be open at once.
    screen.namePrompt?.let { NameDialog(it, actions) }
    screen.deletePrompt?.let { DeleteDialog(it, actions) }
    screen.shareLinks?.let { links ->
        AlertDialog(
            onDismissRequest = actions.dismissShareLinks,
            confirmButton = { TextButton(actions.dismissShareLinks, content = L.closeShareLinksLabel) },
            dismissButton = L.emptySlot,
            title = L.shareLinksTitle,
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(links.size, contentType = CaramelContentTypeOf(CaramelNullKey, links)) { index ->
                        CaramelLinkItem(links, actions, links)(this, index)
                    }
                }
            },
        )
    }
    screen.destination?.let { DestinationDialog(it, actions) }
}

@Composable
private fun SignIn(screen: ScreenState, actions: ScreenActions) {
    Column(
        Modifier.fillMaxWidth().padding(top = 96.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Caramel", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
        // Sign-in and restore are disabled while busy, so a second tap cannot start another login.
        Button(actions.signIn, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !screen.busy, content = L.signInLabel)
        if (screen.restoreAvailable) {
            OutlinedButton(actions.restoreLogin, Modifier.fillMaxWidth(), enabled = !screen.busy, content = L.restoreLoginLabel)
        }
    }
}

@Composable
private fun AccountBar(screen: ScreenState, profile: Profile, actions: ScreenActions) {
    // The menu flag lives in composition, not in ScreenState, so it resets when AccountBar leaves
    // the tree.
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Shows the open drive's name, or the app name on the drive list.
            Text(screen.scope?.name ?: "Caramel", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(profile.email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Box {
            TextButton({ open = true }, content = L.accountLabel)
            DropdownMenu(open, { open = false }) {
                // Every item closes the menu before running its action and is disabled while busy.
                @Composable
                fun item(label: @Composable () -> Unit, action: () -> Unit) =
                    DropdownMenuItem(text = label, onClick = { open = false; action() }, enabled = !screen.busy)
                item(L.feedbackLabel, actions.feedback)
                if (actions.auditEnabled) item(L.auditLabel, actions.audit)
                // Only the exact role string admin gets user registration and role management.
                if (profile.role == "admin") {
                    item(L.registerUserLabel, actions.registerUser)
                    item(L.manageRolesLabel, actions.manageRoles)
                }
                item(L.notificationSettingsLabel, actions.notificationSettings)
                item(L.aiSettingsLabel, actions.aiSettings)
                item(L.checkUpdatesLabel, actions.checkUpdates)
                // Settings and trash belong to a drive, so they appear only once one is open.
                if (screen.scope != null) {
                    item(L.settingsLabel, actions.settings)
                    item({ Text("ゴミ箱") }, actions.trash)
                }
                item(L.logoutLabel, actions.logout)
            }
        }
    }
}

@Composable
private fun DriveList(profile: Profile, actions: ScreenActions) {
    LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item(content = L.driveListHeader)
        // Tapping a drive hands its scope to the actions; accessMode write shows read-write, and
        // any other value shows read-only.
        items(profile.scopes) { scope ->
            Surface(
                Modifier.fillMaxWidth().clickable { actions.scope(scope) },
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(scope.name, style = MaterialTheme.typography.titleMedium)
                    Text(if (scope.accessMode == "write") "読み書き" else "閲覧のみ", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The empty notice comes after the header, so the header still shows.
        if (profile.scopes.isEmpty()) item(content = L.noDrivesNotice)
    }
}

/**
 * A ColumnScope extension so the entry list can take weight(1f) and fill the height left below the
 * bars.
 */
@Composable
private fun ColumnScope.Folder(
    screen: ScreenState,
    actions: ScreenActions,
    resourcesState: DriveResourcesState,
    favoritesState: FavoritesState,
) {
    // listing may still be null while loading; the controls that need the folder wait for it, but
    // the AI row, favorites and storage show at once.
    val listing = screen.listing
    val folder = listing?.folder
    // Write actions need the scope's write mode on top of each item's own can permission.
    val writable = screen.scope?.accessMode == "write"
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(actions.back, enabled = !screen.busy, content = L.backLabel)
        Breadcrumbs(screen, actions, Modifier.weight(1f))
        // An empty path is the drive root, which gets no favorite or share-management button.
        if (folder != null && folder.path.isNotEmpty()) {
            FavoriteButton(folder, favoritesState, !screen.busy) { actions.toggleFavorite(folder) }
        }
    }
    if (folder != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(actions.refresh, enabled = !screen.busy, content = L.refreshLabel)
            if (folder.path.isNotEmpty()) TextButton({ actions.manageShare(folder) }, enabled = !screen.busy, content = L.manageShareLabel)
            // The add menu shows when at least one create permission exists; each item then checks
            // its own.
            if (writable && (folder.can("create_file") || folder.can("create_folder"))) {
                // remember inside the if keeps the flag only while the add button is shown.
                var add by remember { mutableStateOf(false) }
                Box {
                    TextButton({ add = true }, enabled = !screen.busy, content = L.addLabel)
                    DropdownMenu(add, { add = false }) {
                        if (folder.can("create_file")) DropdownMenuItem(text = L.uploadLabel, onClick = { add = false; actions.upload() })
                        if (folder.can("create_folder")) DropdownMenuItem(text = L.createFolderLabel, onClick = { add = false; actions.name("create", null) })
                    }
                }
            }
        }
    }
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { actions.ai() },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) { Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, content = L.askAiContent) }
    FavoritesPanel(screen.scope?.context, favoritesState, !screen.busy, actions)
    StorageIndicator(resourcesState)
    if (screen.selectedIds.isNotEmpty()) SelectionBar(screen, actions, writable)
    HorizontalDivider()
    LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("files")) {
        // Keys are entry ids, so each row's remembered menu flag follows its entry when the list
        // reorders or grows.
        items(screen.entries.size, key = { screen.entries[it].id }, contentType = FilesContentTypeOf(FilesNullKey, screen.entries)) { index ->
            EntryRow(screen.entries[index], screen, actions, writable)
        }
        // A non-null nextCursor means more pages exist, and the button requests the next one.
        if (listing?.nextCursor != null) item {
            TextButton(actions.more, Modifier.fillMaxWidth(), enabled = !screen.busy, content = L.moreLabel)
        }
    }
}

@Composable
private fun Breadcrumbs(screen: ScreenState, actions: ScreenActions, modifier: Modifier) {
    // path holds folder names from the drive root down; a null listing gives an empty path and
    // only the root crumb.
    val path = screen.listing?.folder?.path.orEmpty()
    LazyRow(modifier, verticalAlignment = Alignment.CenterVertically) {
        // One crumb per depth plus the root; for path [A, B] the crumbs are root (prefix []), A
        // (prefix [A]) and B (prefix [A, B]).
        items(path.size + 1) { depth ->
            val prefix = path.take(depth)
            val label = if (depth == 0) screen.scope?.name.orEmpty() else path[depth - 1]
            // An ancestor already in parents is reached by id; otherwise the prefix goes to
            // ancestorPath, and nothing happens when that callback is null.
            val known = screen.parents.firstOrNull { it.path == prefix }
            // The last crumb is the current folder, so it is not clickable and is drawn in
            // onSurface instead of primary.
            Text(
                (if (depth == 0) "" else " › ") + label,
                Modifier.clickable(enabled = depth < path.size && !screen.busy) {
                    if (known != null) actions.ancestor(known.id) else actions.ancestorPath?.invoke(prefix)
                }.padding(vertical = 12.dp),
                color = if (depth < path.size) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun SelectionBar(screen: ScreenState, actions: ScreenActions, writable: Boolean) {
    val selected = screen.selectedEntries
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainer, shape = RoundedCornerShape(8.dp)) {
        Column(Modifier.padding(8.dp)) {
            Text("${selected.size}件を選択中")
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // all is true for an empty list, so requiring a non-empty selection keeps the
                // buttons off when nothing is chosen.
                val idle = !screen.busy && selected.isNotEmpty()
                if (writable) {
                    // Move, copy and delete need every selected entry to allow the action; one
                    // refusing entry disables the button.
                    TextButton({ actions.selectionDestination("move") }, enabled = idle && selected.all { it.can("move") }, content = L.moveButtonLabel)
                    TextButton({ actions.selectionDestination("copy") }, enabled = idle && selected.all { it.can("copy") }, content = L.copyButtonLabel)
                    TextButton(actions.selectionDelete, enabled = idle && selected.all { it.can("delete") }, content = L.deleteButtonLabel)
                }
                // Clear and select-all only wait for idle and show even in read-only drives.
                TextButton(actions.clearSelection, enabled = !screen.busy, content = L.clearSelectionLabel)
                TextButton(actions.selectAll, enabled = !screen.busy, content = L.selectAllLabel)
            }
        }
    }
}

@Composable
private fun EntryRow(entry: Entry, screen: ScreenState, actions: ScreenActions, writable: Boolean) {
    // Any kind other than folder is treated as a file.
    val folder = entry.kind == "folder"
    val selected = entry.id in screen.selectedIds
    var menu by remember { mutableStateOf(false) }
    // A row tap sends open for files and folders alike.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = !screen.busy) { actions.open(entry) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FileSymbol(folder)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text((if (selected) "✓ " else "") + entry.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Size is shown only for files, formatted by settingsBytes.
            if (!folder) Text(settingsBytes(entry.size), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The preview button needs a downloadable file whose name and MIME type give a supported
        // preview kind.
        if (!folder && entry.canDownload && previewKind(entry.name, entry.mimeType, true) != PreviewKind.UNSUPPORTED) {
            IconButton({ actions.preview(entry) }, Modifier.testTag("preview-${entry.name}"), !screen.busy, content = L.previewIcon)
        }
        Box {
            IconButton({ menu = true }, Modifier.testTag("menu-${entry.name}"), !screen.busy, content = L.menuIcon)
            DropdownMenu(menu, { menu = false }) {
                // Hidden items are left out instead of disabled; a chosen item closes the menu
                // first.
                @Composable
                fun item(label: @Composable () -> Unit, shown: Boolean, action: () -> Unit) {
                    if (shown) DropdownMenuItem(text = label, onClick = { menu = false; action() })
                }
                item(L.saveMenuLabel, !folder && entry.canDownload) { actions.save(entry) }
                item(L.openMenuLabel, folder && entry.canOpen) { actions.open(entry) }
                // Share management is offered for every entry, even in read-only drives.
                item(L.manageShareMenuLabel, true) { actions.manageShare(entry) }
                // Sharing needs either open or download rights.
                item(L.shareMenuLabel, entry.canOpen || entry.canDownload) { actions.share(entry) }
                // Rename, move, copy and delete need the writable drive and the entry's own
                // permission.
                item(L.renameLabel, writable && entry.can("rename")) { actions.name("rename", entry) }
                item(L.moveMenuLabel, writable && entry.can("move")) { actions.destination(entry, "move") }
                item(L.copyMenuLabel, writable && entry.can("copy")) { actions.destination(entry, "copy") }
                item(L.deleteMenuLabel, writable && entry.can("delete")) { actions.delete(entry) }
            }
        }
    }
}

@Composable
private fun NameDialog(prompt: NamePrompt, actions: ScreenActions) {
    // Keyed on the prompt, so a new prompt resets the field: a rename starts from the source name,
    // and a create (no source) starts empty.
    var name by remember(prompt) { mutableStateOf(prompt.source?.name.orEmpty()) }
    // Confirm stays disabled until validFileName accepts the text; mode create picks the folder
    // title, and any other mode picks the rename title.
    AlertDialog(
        onDismissRequest = actions.dismissPrompt,
        confirmButton = { TextButton({ actions.submitName(name) }, enabled = validFileName(name), content = L.confirmNameLabel) },
        dismissButton = { TextButton(actions.dismissPrompt, content = L.cancelNameLabel) },
        title = if (prompt.mode == "create") L.createFolderLabel else L.renameLabel,
        text = { OutlinedTextField(name, { name = it }, Modifier.testTag("name-field"), label = L.nameFieldLabel, singleLine = true) },
    )
}

@Composable
private fun DeleteDialog(targets: List<Entry>, actions: ScreenActions) {
    // One target is named in quotes; several are counted.
    AlertDialog(
        onDismissRequest = actions.dismissPrompt,
        confirmButton = { TextButton(actions.confirmDelete, content = L.confirmDeleteLabel) },
        dismissButton = { TextButton(actions.dismissPrompt, content = L.cancelDeleteLabel) },
        title = L.deleteTitle,
        text = {
            val subject = if (targets.size == 1) "「${targets.single().name}」" else "${targets.size}件"
            Text("${subject}をゴミ箱へ移します。フォルダーは中の項目も含みます。")
        },
    )
}

@Composable
private fun DestinationDialog(destination: DestinationState, actions: ScreenActions) {
    // single is set only when there is exactly one source; only then is the name field shown and
    // checked.
    val single = destination.sources.singleOrNull()
    // With several sources the name stays empty, and destinationConfirm receives an empty string.
    var name by remember(destination.sources) { mutableStateOf(single?.name.orEmpty()) }
    val folder = destination.listing?.folder
    val verb = if (destination.mode == "move") "移動" else "コピー"
    // Confirm needs a loaded folder, no busy state and no error, every source accepted by
    // canReceive for this mode, and a valid name when there is one source.
    AlertDialog(
        onDismissRequest = actions.destinationClose,
        confirmButton = {
            TextButton(
                { actions.destinationConfirm(name) },
                enabled = folder != null && !destination.busy && destination.error == null &&
                    destination.sources.all { canReceive(it, folder, destination.mode) } &&
                    (single == null || validFileName(name)),
                content = if (destination.mode == "move") L.moveButtonLabel else L.copyButtonLabel,
            )
        },
        dismissButton = { TextButton(actions.destinationClose, content = L.closeDestinationLabel) },
        title = { Text("${verb}先を選んでください") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back shows only when there are parents to return to.
                    if (destination.parents.isNotEmpty()) {
                        TextButton(actions.destinationBack, enabled = !destination.busy, content = L.backLabel)
                    }
                    // The root has an empty path, so the drive label replaces the blank joined
                    // path.
                    Text(folder?.path?.joinToString(" › ")?.ifEmpty { null } ?: "ドライブ", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                LazyRow {
                    // Each known parent is a shortcut that jumps by id.
                    items(destination.parents) { parent ->
                        TextButton({ actions.destinationAncestor(parent.id) }, enabled = !destination.busy) { Text(parent.name) }
                    }
                }
                if (destination.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                destination.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                    TextButton(actions.destinationRetry, content = L.retryDestinationLabel)
                }
                // Only folders are offered as destinations; files in the listing are dropped.
                val folders = destination.entries.filter { it.kind == "folder" }
                LazyColumn(Modifier.heightIn(max = 320.dp).testTag("destinations")) {
                    items(folders.size, key = { folders[it].id }, contentType = DestinationContentTypeOf(DestinationNullKey, folders)) { index ->
                        DestinationFolderItem(folders, destination, actions)(this, index)
                    }
                    // The empty notice waits until loading stops, so it does not show while a page
                    // is still coming.
                    if (folders.isEmpty() && !destination.busy) item(content = L.noFoldersNotice)
                    if (destination.listing?.nextCursor != null) item {
                        TextButton(actions.destinationMore, enabled = !destination.busy, content = L.destinationMoreLabel)
                    }
                }
                if (single != null) {
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = L.nameFieldLabel, singleLine = true)
                }
            }
        },
    )
}
