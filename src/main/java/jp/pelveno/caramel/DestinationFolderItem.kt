/*
 * Builds one clickable destination row for a lazy list: the list passes an index, the matching
 * entry is looked up, and a full-width row shows a folder symbol, the entry's name and a chevron.
 * A click hands that entry to actions.destinationOpen, gated by state.busy and the entry's
 * canOpen.
 */
package jp.pelveno.caramel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// One folder row of the destination dialog. Tapping it opens the folder,
// unless the dialog is busy or the entry can't be opened.
class DestinationFolderItem(
    private val items: List<Entry>,
    private val state: DestinationState,
    private val actions: ScreenActions,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexes items directly, so the lazy list must be sized from this same list; an
        // out-of-range index throws.
        val entry = items[index]
        val enabled = !state.busy && entry.canOpen
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { actions.destinationOpen(entry) }
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FileSymbol(true)
            // The weight makes the name fill the space between symbol and chevron, so a long name
            // wraps to two lines and then ends in an ellipsis instead of pushing the chevron out.
            Text(
                text = entry.name,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            )
            Text("›")
        }
    }
}
