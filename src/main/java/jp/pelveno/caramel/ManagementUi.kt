package jp.pelveno.caramel

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
