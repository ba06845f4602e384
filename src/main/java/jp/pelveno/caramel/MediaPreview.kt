/*
 * Shows playback controls for a preview read through a PreviewMediaReader, with a video surface
 * above them when video is set. One AndroidMediaSession is built per reader, and it reports its
 * state back into Compose state that drives the play button, the time label and the slider.
 * Lifecycle start and stop resume and suspend the session, and a loop calls tick every 250 ms.
 * Disposal closes the session, and the video view's surface callbacks attach and detach its
 * output.
 */
package jp.pelveno.caramel

import android.view.SurfaceHolder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import jp.pelveno.caramel.preview.PreviewMediaReader
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Floors to whole seconds and clamps negatives to zero, so 75_500 ms gives 75 s, shown as "1:15".
 * Minutes are not folded into hours.
 */
private fun audioTime(milliseconds: Int): String {
    val seconds = milliseconds.coerceAtLeast(0) / 1_000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

@Composable
fun AndroidMediaPreview(reader: PreviewMediaReader, video: Boolean, modifier: Modifier = Modifier) {
    // All of this state is keyed on reader, so a new reader drops the old playback, seek and view
    // state along with the old session.
    val playback = remember(reader) { mutableStateOf(AndroidPlayback()) }
    // Holds the slider value during a drag; null means the slider follows the playback position.
    val seekPosition = remember(reader) { mutableStateOf<Float?>(null) }
    val videoView = remember(reader) { mutableStateOf<PreviewVideoView?>(null) }
    // Video sizes go through videoView state, so sizes reported before the view exists or after
    // disposal are dropped.
    val session = remember(reader) {
        AndroidMediaSession(
            reader = reader,
            video = video,
            onVideoSize = { width, height -> videoView.value?.videoSize(width, height) },
            onState = { playback.value = it }
        )
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(session, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> session.resume()
                Lifecycle.Event.ON_STOP -> session.suspend()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) session.resume()
        // Runs when the session or lifecycle changes or the composable leaves. Clearing videoView
        // stops later size callbacks from reaching a discarded view.
        onDispose {
            lifecycle.removeObserver(observer)
            session.close()
            videoView.value = null
        }
    }
    // Polls the session for playback progress while it is alive.
    LaunchedEffect(session) {
        while (isActive) {
            delay(250)
            session.tick()
        }
    }

    // Keyed on reader too, so a new session gets a new view whose factory wires its surface.
    if (video) key(reader) {
        AndroidView(
            factory = { context ->
                PreviewVideoView(context).also { view ->
                    videoView.value = view
                    // The session is attached only while the surface exists and is detached when
                    // it is destroyed.
                    view.surface.holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) = session.attach(holder)
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                        override fun surfaceDestroyed(holder: SurfaceHolder) = session.detach()
                    })
                }
            },
            modifier = modifier
        )
    }
    // On error only the message is shown; the early return skips the controls, while the video
    // view above stays composed.
    playback.value.error?.let { message ->
        Text(message, color = MaterialTheme.colorScheme.error)
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        TextButton(onClick = session::toggle, enabled = playback.value.ready) {
            Text(if (playback.value.playing) "一時停止" else "再生")
        }
        Text("${audioTime(playback.value.position)} / ${audioTime(playback.value.duration)}")
    }
    // A range of at least 0..1 keeps the slider valid while the duration is still zero. The
    // position is capped at the duration so the value stays in range.
    Slider(
        value = seekPosition.value
            ?: playback.value.position.coerceAtMost(playback.value.duration).toFloat(),
        onValueChange = { seekPosition.value = it },
        enabled = playback.value.ready,
        valueRange = 0f..playback.value.duration.coerceAtLeast(1).toFloat(),
        onValueChangeFinished = {
            seekPosition.value?.let { session.seek(it.toInt()) }
            seekPosition.value = null
        },
        modifier = Modifier.semantics { contentDescription = "再生位置" }
    )
    if (!playback.value.ready) Text("再生の準備中です。")
}
