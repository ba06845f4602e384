package jp.pelveno.caramel

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Each share link is a TextButton labelled with its name, falling back to a
// 1-based numbered label when the name is blank. Tapping copies the link.
class CaramelLinkItem(
    private val items: List<ShareLink>,
    private val actions: ScreenActions,
    private val links: List<ShareLink>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index addresses items, while the fallback number below comes from links instead.
        val link = items[index]
        TextButton(
            onClick = { actions.copyShareLink(link) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        ) {
            val label = link.label
            // Number is the first position in links equal to this link, plus one: links[2] shows
            // 3. If absent, indexOf gives -1 and 0 shows.
            Text(
                text = if (label.isBlank()) "共有リンク ${links.indexOf(link) + 1}" else label,
            )
        }
    }
}
