/*
 * Shows a dialog that asks for microphone permission when needed, starts an AndroidAiVoice capture
 * once permission is held, and displays its status messages until the user stops or cancels. The
 * permission state drives the effect that starts capture. Capture callbacks are posted to the main
 * looper before they touch Compose state or call the caller. The capture is closed when the dialog
 * leaves composition, and the dialog closes itself when the host lifecycle stops.
 */
package jp.pelveno.caramel

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun AndroidAiVoiceDialog(onResult: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val handler = remember { Handler(context.mainLooper) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is registered once per lifecycle, so it reads this holder to call the latest
    // onClose rather than the one captured at first composition.
    val onCloseNow = rememberUpdatedState(onClose)
    DisposableEffect(lifecycle) {
        // Closing on ON_STOP ends the dialog when the host goes to the background, and disposal
        // then closes the capture.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) onCloseNow.value.invoke()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    var status by remember { mutableStateOf("マイクの許可を確認しています") }
    // The initial value comes from a live permission check, so an already granted permission skips
    // the request.
    var allowed by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        allowed = granted
        // On denial, allowed stays false, so capture never starts and the stop button stays
        // disabled.
        if (!granted) status = "マイクの使用が許可されていません。"
    }
    val onResultNow = rememberUpdatedState(onResult)
    // Callbacks are delivered on the main thread through the handler.
    val capture = remember {
        // Remember without keys builds one capture for the dialog's lifetime, and its result
        // callback reads onResultNow so a newer onResult still reaches the caller.
        AndroidAiVoice(
            context = context,
            onStatus = { message -> handler.post { status = message } },
            onResult = { text -> handler.post { onResultNow.value.invoke(text) } },
        )
    }
    LaunchedEffect(Unit) {
        if (!allowed) permission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // The effect reruns when allowed turns true after a grant, and a failing start shows the
    // exception message or the fallback text as the status.
    LaunchedEffect(capture, allowed) {
        if (allowed) {
            try {
                capture.start()
            } catch (e: Exception) {
                status = e.message ?: "マイクを利用できません。"
            }
        }
    }
    // The capture is closed whenever the dialog leaves composition, whether it was dismissed,
    // cancelled or closed on ON_STOP.
    DisposableEffect(capture) { onDispose { capture.close() } }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { Button(onClick = capture::stop, enabled = allowed) { Text("停止") } },
        dismissButton = { TextButton(onClick = onClose) { Text("キャンセル") } },
        title = { Text("AIで音声入力") },
        text = {
            Column {
                Text(status)
                Text(
                    "認識結果は下書きに入ります。確認してから送信してください。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
