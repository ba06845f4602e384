package jp.pelveno.caramel

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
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
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AndroidAiVoice(
	private val context: Context,
	private val status: (String) -> Unit,
	private val result: (String) -> Unit
) : AutoCloseable {
	private val cancelled = AtomicBoolean()
	private val stop = AtomicBoolean()
	private val activeEngine = AtomicReference<AttachmentWhisper?>()
	private var recognizer: SpeechRecognizer? = null
	private var recorder: AudioRecord? = null
	private val worker = Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable, "caramel-ai-voice").apply { isDaemon = true }
	}

	fun start() {
		// Throws on the caller's thread before any recording starts.
		require(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
		if (Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
			val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
			this.recognizer = recognizer
			recognizer.setRecognitionListener(object : RecognitionListener {
				override fun onReadyForSpeech(params: Bundle?) { status("録音中 · 停止すると文章にします") }
				override fun onBeginningOfSpeech() {}
				override fun onRmsChanged(rmsdB: Float) {}
				override fun onBufferReceived(buffer: ByteArray?) {}
				override fun onEndOfSpeech() { status("端末内で文章にしています") }
				override fun onError(error: Int) { if (!cancelled.get()) status("音声を認識できません。端末内の言語とマイク設定を確認してください。") }
				override fun onResults(results: Bundle?) {
					if (cancelled.get()) return
					val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
					if (text.isBlank()) status("音声を認識できませんでした。マイクと原音を確認して再試行してください。") else result(text)
				}
				override fun onPartialResults(results: Bundle?) {}
				override fun onEvent(type: Int, params: Bundle?) {}
			})
			recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP")
				.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
				.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true))
			// Skip the recording fallback.
			return
		}
		worker.submit {
			val temporaryDir = context.cacheDir.toPath().resolve("ai-voice").also(Files::createDirectories)
			val audio = Files.createTempFile(temporaryDir, "record-", ".pcm")
			try {
				val sampleRate = 16_000
				val minBufferBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
				require(minBufferBytes > 0)
				// 3200 bytes hold 100 ms of 16 kHz 16-bit mono audio.
				val captureBufferBytes = maxOf(minBufferBytes, 3_200)
				@SuppressLint("MissingPermission")
				val capture = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, captureBufferBytes)
				recorder = capture
				require(capture.state == AudioRecord.STATE_INITIALIZED)
				capture.startRecording()
				status("録音中 · 停止すると文章にします")
				Files.newOutputStream(audio).use { output ->
					val buffer = ByteArray(3_200)
					var bytes = 0L
					// At most two minutes of 16-bit mono audio
					val maximum = sampleRate * Short.SIZE_BYTES * 120L
					while (!stop.get() && bytes < maximum) {
						val read = capture.read(buffer, 0, buffer.size)
						if (read <= 0) break
						output.write(buffer, 0, read)
						bytes += read
					}
				}
				runCatching { capture.stop() }
				capture.release()
				recorder = null
				// After close(), skip model preparation and transcription.
				if (cancelled.get()) return@submit
				status("端末内で文章にしています · 初回は認識用データを取得します")
				// This callback throws once close() has cancelled or shutdownNow() has interrupted
				// the worker.
				val model = prepareAiAudioModel(context.noBackupFilesDir.toPath().resolve("ai-audio-model"), {
					check(!cancelled.get() && !Thread.currentThread().isInterrupted)
				})
				AttachmentWhisper(model.toFile()).use { engine ->
					activeEngine.set(engine)
					val text = StringBuilder()
					Files.newInputStream(audio).use { input ->
						// Transcribe in chunks of twelve seconds
						val bytes = ByteArray(sampleRate * Short.SIZE_BYTES * 12)
						while (true) {
							check(!cancelled.get())
							var filled = 0
							// A single read may return fewer bytes than asked, so keep reading
							// until the chunk is full or the stream ends. Only the last chunk can
							// be shorter than twelve seconds.
							while (filled < bytes.size) {
								val read = input.read(bytes, filled, bytes.size - filled)
								if (read < 0) break
								filled += read
							}
							if (filled == 0) break
							// Samples are 16-bit little-endian, scaled to -1..1 by dividing by
							// 32768. A full chunk of 384000 bytes gives 192000 floats. A shorter
							// last chunk gives filled / 2 floats, and any odd trailing byte is
							// dropped.
							val samples = ByteBuffer.wrap(bytes, 0, filled).order(ByteOrder.LITTLE_ENDIAN).let { buffer ->
								FloatArray(filled / 2) { buffer.short.toFloat() / 32_768f }
							}
							val segments = engine.transcribe(samples, Runtime.getRuntime().availableProcessors().coerceIn(1, 4))
							samples.fill(0f)
							repeat(segments.length()) { index -> text.append(segments.getJSONObject(index).optString("text")).append(' ') }
						}
					}
					if (!cancelled.get()) text.toString().trim().takeIf(String::isNotBlank)?.let(result)
						?: status("音声を認識できませんでした。マイクと原音を確認して再試行してください。")
					// Clear only if the slot still holds this engine.
					activeEngine.compareAndSet(engine, null)
				}
			} catch (error: Exception) {
				if (!cancelled.get()) status(error.message ?: "音声入力を利用できません。")
			} catch (error: LinkageError) {
				if (!cancelled.get()) status("この端末では音声認識エンジンを起動できません。対応する版への更新と空き容量を確認してください。")
			} finally {
				// Releases the recorder if an exception skipped the release above. The temporary
				// recording is always deleted.
				recorder?.release()
				recorder = null
				Files.deleteIfExists(audio)
			}
		}
	}

	/**
	 * Stopping the recorder from this thread unblocks the pending read, so the capture loop ends
	 * and transcription starts.
	 */
	fun stop() { stop.set(true); recognizer?.stopListening(); runCatching { recorder?.stop() } }
	override fun close() {
		cancelled.set(true); stop.set(true)
		recognizer?.cancel(); recognizer?.destroy(); recognizer = null
		activeEngine.get()?.cancel(); runCatching { recorder?.stop() }; worker.shutdownNow()
	}
}

/*
 * Shows a dialog that asks for microphone permission when needed, starts an AndroidAiVoice capture
 * once permission is held, and displays its status messages until the user stops or cancels. The
 * permission state drives the effect that starts capture. Capture callbacks are posted to the main
 * looper before they touch Compose state or call the caller. The capture is closed when the dialog
 * leaves composition, and the dialog closes itself when the host lifecycle stops.
 */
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
            status = { message -> handler.post { status = message } },
            result = { text -> handler.post { onResultNow.value.invoke(text) } },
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
        confirmButton = { Button(onClick = capture::stop, enabled = allowed, content = stopAndConvertLabel) },
        dismissButton = { TextButton(onClick = onClose, content = cancelLabel) },
        title = voiceInputTitle,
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

/**
 * The RowScope receiver matches the content slot of a Material3 Button.
 */
val stopAndConvertLabel: @Composable RowScope.() -> Unit = { Text("停止して文章にする") }
val voiceInputTitle: @Composable () -> Unit = { Text("音声で入力") }
