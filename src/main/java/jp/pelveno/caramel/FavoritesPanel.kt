/*
 * Renders the favourites UI: a star toggle beside a folder and a collapsible panel listing
 * favourite folders. Both read a shared FavoritesState (items, loaded, busy, error) and never
 * change it themselves. Every toggle, reload, open and remove is passed out through the toggle
 * callback or ScreenActions. The panel's expanded flag is its only local state.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * フォルダの横に出す ☆/★ トグル。押されたときは toggle() を呼ぶだけ。
 *
 * favorites.items からお気に入り済みかどうか（と canToggle）をこの関数の中で判定する。
 */
@Composable
fun FavoriteButton(
    folder: Entry,
    favorites: FavoritesState,
    enabled: Boolean,
    toggle: () -> Unit,
) {
    // A folder counts as a favourite when any item's folderId equals folder.id.
    val isFavorite = favorites.items.any { it.folderId == folder.id }
    // Every condition must hold for the toggle to work. For example, a folder whose path is empty,
    // or any toggle while a load is in progress (busy=true), leaves the star disabled even if it
    // is shown as filled.
    val canToggle = enabled && favorites.loaded && !favorites.busy && folder.canOpen && folder.path.isNotEmpty()
    IconToggleButton(
        checked = isFavorite,
        onCheckedChange = { toggle() },
        enabled = canToggle,
        modifier = Modifier
            .size(48.dp)
            .semantics {
                // The description names the action a tap will take (remove when filled, add when
                // empty), not just the current state.
                contentDescription = if (isFavorite) "${folder.name}のお気に入りを解除" else "${folder.name}をお気に入りに追加"
            },
    ) {
        Text(if (isFavorite) "★" else "☆", style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * 折りたたみ式のお気に入り一覧パネル。
 *
 * 確定的に空（loaded && items.isEmpty()）なら登録方法を案内し、
 * 何も取得していない初期状態（loaded=false, busy=false, error=null）なら
 * 「再読込みしてお気に入りを取得してください。」と案内する。
 *
 * 開く・削除は actions.openFavorite / actions.removeFavorite に委ねる。
 */
@Composable
fun FavoritesPanel(
    context: AccessContext?,
    state: FavoritesState,
    canOpen: Boolean,
    actions: ScreenActions,
) {
    // Keying on context resets the panel to collapsed whenever the access context changes.
    // rememberSaveable keeps the flag across recreation for the same context.
    var expanded by rememberSaveable(context) { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) {
                // The count is shown even when collapsed. Before the first load it reads 0 because
                // items is still empty.
                Text("お気に入り（${state.items.size}） ${if (expanded) "▴" else "▾"}", modifier = Modifier.fillMaxWidth())
            }
            TextButton(
                onClick = actions.reloadFavorites,
                enabled = !state.busy,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics { contentDescription = "お気に入りを再読込み" },
            ) {
                // The tile gets a no-op click and enabled=false, so taps are handled only by the
                // surrounding reload button, which is disabled while busy.
                IconActionTile(Icons.Filled.Refresh, onClick = {}, enabled = false, contentDescription = "再読込み")
            }
        }
        // The progress bar and error text sit outside the expanded check, so they stay visible
        // when the panel is collapsed.
        if (state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        state.error?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        if (expanded) {
            // Branch order matters. Any state matching neither message falls through to the list.
            // For example, loaded=false with busy=true, or with an error set, shows the current
            // items, which may be an empty list.
            when {
                state.loaded && state.items.isEmpty() ->
                    Text("フォルダの☆や操作メニューから登録できます。", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 8.dp))
                !state.loaded && !state.busy && state.error == null ->
                    Text("再読込みしてお気に入りを取得してください。", style = MaterialTheme.typography.bodySmall)
                else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                    // folderId is the lazy-list key, so it must be unique among items; duplicate
                    // keys are rejected by LazyColumn.
                    items(state.items, key = { it.folderId }) { favorite ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            TextButton(
                                onClick = { actions.openFavorite(favorite) },
                                enabled = canOpen,
                                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                            ) {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    Text(favorite.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        favorite.path.joinToString(" / "),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            TextButton(
                                onClick = { actions.removeFavorite(favorite) },
                                enabled = state.loaded && !state.busy,
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .semantics { contentDescription = "${favorite.name}の登録を解除" },
                            ) {
                                IconActionTile(Icons.Filled.Delete, onClick = {}, enabled = false, contentDescription = "削除")
                            }
                        }
                    }
                }
            }
        }
    }
}
