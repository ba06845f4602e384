package jp.pelveno.caramel

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Copies the value with the clip flagged as sensitive so the system hides it in clipboard previews.
internal fun copySensitive(context: Context, value: String) {
	val clip = ClipData.newPlainText("Caramel", value)
	// The flag lives on the clip's description, so it has to be set before setPrimaryClip
	// publishes the clip.
	clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
	context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
}

@Composable
internal fun ManagedEditor(onDismissRequest: () -> Unit, title: @Composable () -> Unit, text: @Composable () -> Unit, confirmButton: @Composable () -> Unit, dismissButton: @Composable () -> Unit) {
	// The sheet stays clear of system bars and the keyboard, and fills at most 96% of the height
	// left.
	SettingsModal(onDismissRequest) { Surface(Modifier.safeDrawingPadding().imePadding().padding(8.dp).fillMaxWidth().fillMaxHeight(0.96f), shape = MaterialTheme.shapes.medium) {
		Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
			title()
			HorizontalDivider(Modifier.padding(vertical = 8.dp))
			// Weight 1 gives the body all the space left after the title and buttons, so the
			// button row stays at the bottom however long the body is.
			Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { text() }
			HorizontalDivider()
			// Dismiss comes first so confirm sits at the end edge.
			Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { dismissButton(); confirmButton() }
		}
	} }
}

/** A full-screen dialog for the management screens; the content pads itself clear of the system bars. */
@Composable
internal fun SettingsModal(onDismiss: () -> Unit, content: @Composable () -> Unit) {
	Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
		Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) { content() }
	}
}

/** Title, then the body (which may take the height left with weight), then the buttons at the end edge. */
@Composable
internal fun SettingsModalContent(title: String, actions: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
	Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
		Text(title, style = MaterialTheme.typography.titleLarge)
		HorizontalDivider()
		// The body takes at most the height left, so a body that fills its space keeps the buttons in view.
		Column(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
		Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically, content = actions)
	}
}

/** A 48 dp icon button; contentDescription is its spoken label. Disabled, it only draws the icon and leaves taps to its parent. */
@Composable
internal fun IconActionTile(icon: ImageVector, onClick: () -> Unit, enabled: Boolean, contentDescription: String) {
	if (enabled) IconButton(onClick, Modifier.size(48.dp)) { Icon(icon, contentDescription) }
	else Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { Icon(icon, contentDescription) }
}

/** A drawn folder (with its tab) or document outline. */
@Composable
internal fun FileSymbol(folder: Boolean) {
	val color = MaterialTheme.colorScheme.primary
	Canvas(Modifier.size(24.dp)) {
		val w = size.width
		val h = size.height
		if (folder) {
			drawRoundRect(color, Offset(0f, h * 0.15f), Size(w * 0.45f, h * 0.2f), CornerRadius(w * 0.05f))
			drawRoundRect(color, Offset(0f, h * 0.25f), Size(w, h * 0.6f), CornerRadius(w * 0.08f))
		} else {
			drawRoundRect(color, Offset(w * 0.2f, h * 0.08f), Size(w * 0.6f, h * 0.84f), CornerRadius(w * 0.06f), Stroke(2.dp.toPx()))
		}
	}
}

/** A byte count for people: 1536 gives "1.5 KB". */
internal fun settingsBytes(value: Long): String {
	val units = listOf("B", "KB", "MB", "GB", "TB", "PB")
	var size = value.toDouble()
	var unit = 0
	while (size >= 1024 && unit < units.lastIndex) { size /= 1024; unit++ }
	return if (unit == 0) "$value B" else "%.1f %s".format(size, units[unit])
}

/** A drop-down of value → label; a value missing from the choices shows as itself. */
@Composable
internal fun SettingsSelect(value: String, choices: LinkedHashMap<String, String>, enabled: Boolean, onSelect: (String) -> Unit) {
	var open by remember { mutableStateOf(false) }
	Box {
		OutlinedButton({ open = true }, Modifier.fillMaxWidth(), enabled) { Text((choices[value] ?: value) + " ▾") }
		DropdownMenu(open, { open = false }) {
			choices.forEach { (key, label) ->
				DropdownMenuItem(text = { Text((if (key == value) "✓ " else "") + label) }, onClick = { open = false; onSelect(key) })
			}
		}
	}
}

/** The permission bits of a group on a group folder: read 1, write 2, create 4, delete 8, share 16. */
@Composable
internal fun SettingsPermissions(level: Int, enabled: Boolean, onChange: (Int) -> Unit) {
	Row(verticalAlignment = Alignment.CenterVertically) {
		listOf(1 to "読み込み", 2 to "書き込み", 4 to "作成", 8 to "削除", 16 to "共有").forEach { (bit, label) ->
			Row(Modifier.toggleable(level and bit != 0, enabled) { onChange(if (it) level or bit else level and bit.inv()) }, verticalAlignment = Alignment.CenterVertically) {
				Checkbox(level and bit != 0, null, enabled = enabled)
				Text(label, style = MaterialTheme.typography.bodySmall)
			}
		}
	}
}
