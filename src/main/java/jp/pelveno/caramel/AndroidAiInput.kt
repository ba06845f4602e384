/*
 * Turns content URIs the user picked into AiAttachment values, and shows a Compose camera dialog
 * that previews a camera, captures a frame and hands it on as a PNG attachment.
 * readAndroidAiAttachments gets each URI's display name and reported size, checks the size, reads
 * the bytes through readAiInput and then validates the whole list at once. The dialog keeps
 * permission, camera list, texture state and the open session in Compose state. One
 * DisposableEffect opens an AndroidAiCameraSession only when all of those are ready, and closes it
 * whenever any of them changes. Capture takes two presses: the first stores a bitmap and the
 * second encodes it and passes it to onCapture.
 */
package jp.pelveno.caramel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Handler
import android.provider.OpenableColumns
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream

/**
 * Handles at most 5 URIs; a sixth fails the require before anything is read. Any failing URI
 * throws out of the map, so the caller never gets a partial list.
 */
fun readAndroidAiAttachments(context: Context, uris: List<Uri>): List<AiAttachment> {
    require(uris.size <= 5)
    return uris.map { uri ->
        require(uri.scheme == "content") { "本人が選択した資料を指定してください。" }
        // This default stays when the query returns no cursor, has no row, lacks the column or
        // holds a null name.
        var name = "添付資料"
        var size: Long? = null
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) name = cursor.getString(nameIndex) ?: name
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // An unreported size stays null and passes the check below, which leaves the
                // 10,485,760 cap passed to readAiInput as the only bound on the byte count.
                size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    cursor.getLong(sizeIndex)
                } else {
                    null
                }
            }
        }
        // 10,485,760 is 10 × 1024 × 1024. A reported size of 0 or 10,485,761 fails here, while an
        // unknown size is allowed through.
        require(size == null || size in 1..10_485_760L) {
            "添付は1件10MiBまでです。"
        }
        // A null stream from the resolver becomes an IllegalStateException carrying the
        // user-facing message.
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            readAiInput(input, 10_485_760)
        } ?: error("添付を開けません。")
        AiAttachment(
            mime = context.contentResolver.getType(uri) ?: "application/octet-stream",
            name = name,
            bytes = bytes
        )
    }.also(::validateAiAttachments)
}

/**
 * Shows the camera dialog, which closes through currentOnClose on ON_STOP, so leaving the app
 * dismisses it. onCapture receives only PNG bytes and never the bitmap, which lets the dialog
 * recycle its bitmaps freely.
 */
@Composable
fun AndroidAiCameraDialog(onCapture: (AiAttachment) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val mainHandler = remember { Handler(context.mainLooper) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Wrapped so the observer, registered once per lifecycle, always calls the latest onClose
    // rather than the one from first composition.
    val currentOnClose by rememberUpdatedState(onClose)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) currentOnClose()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Read once when the dialog is first composed; after that only the launcher result below
    // updates it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }
    var devices by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var selectedDevice by remember { mutableStateOf(0) }
    var capturedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var textureReady by remember { mutableStateOf(false) }
    // Becomes true on the first preview frame. It keeps the capture button disabled until the
    // session is actually delivering frames.
    var textureReceivedData by remember { mutableStateOf(false) }
    var cameraSession by remember { mutableStateOf<AndroidAiCameraSession?>(null) }
    var textureView by remember { mutableStateOf<TextureView?>(null) }
    var message by remember { mutableStateOf("") }

    // Runs once. It asks for permission if needed, then lists cameras without waiting for the
    // answer. A null or unrecognised LENS_FACING gets the external-camera label.
    LaunchedEffect(Unit) {
        if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
        try {
            val manager = context.getSystemService(CameraManager::class.java)
            // Each pair holds a camera id and its label; selectedDevice indexes into this list.
            devices = manager.cameraIdList.map { id ->
                val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                id to when (facing) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "前面カメラ"
                    CameraCharacteristics.LENS_FACING_BACK -> "背面カメラ"
                    else -> "外部カメラ"
                }
            }
            if (devices.isEmpty()) message = "利用できるカメラがありません。"
        } catch (_: Exception) {
            message = "カメラの一覧を取得できません。"
        }
    }

    // A change in any key disposes the previous session before a new one is opened.
    // textureReceivedData is reset first, so the button stays disabled until the new session sends
    // frames.
    DisposableEffect(hasPermission, textureReady, selectedDevice, devices, textureView) {
        textureReceivedData = false
        var openedSession: AndroidAiCameraSession? = null
        if (hasPermission && textureReady && devices.isNotEmpty() && textureView != null) {
            try {
                val session = AndroidAiCameraSession(
                    context,
                    textureView!!,
                    devices[selectedDevice].first
                ) { error -> mainHandler.post { message = error } }
                // A session whose open fails is closed before rethrowing, so a half-opened camera
                // is not left behind; the outer catch shows the message.
                try { session.open() } catch (e: Exception) { session.close(); throw e }
                cameraSession = session
                openedSession = session
            } catch (_: Exception) {
                message = "カメラを開けません。端末の許可を確認してください。"
            }
        }
        onDispose {
            openedSession?.close()
            // Clears the shared reference only if it still points to this effect's session.
            if (cameraSession === openedSession) cameraSession = null
        }
    }

    // Recycles the previous bitmap when capturedBitmap is replaced or cleared, and when the dialog
    // leaves composition.
    DisposableEffect(capturedBitmap) {
        val savedBitmap = capturedBitmap
        onDispose { savedBitmap?.recycle() }
    }

    // Enabled with permission and either a live session with frames or a stored bitmap. With no
    // bitmap a press captures one; a null session leaves it null. With a bitmap a press encodes
    // it. Any exception becomes the on-screen message, falling back to generic text when it has
    // none.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                enabled = hasPermission &&
                    ((cameraSession != null && textureReceivedData) ||
                        capturedBitmap != null),
                onClick = {
                    try {
                        val bitmap = capturedBitmap
                        if (bitmap == null) {
                            // While a bitmap is shown, the AndroidView below leaves composition
                            // and the preview texture goes with it.
                            capturedBitmap = cameraSession?.capture()
                        } else {
                            onCapture(
                                AiAttachment(
                                    mime = "image/png",
                                    name = "撮影-${System.currentTimeMillis()}.png",
                                    bytes = bitmap.androidAiPng()
                                )
                            )
                        }
                    } catch (error: Exception) {
                        message = error.message ?: "撮影できません。"
                    }
                }
            ) { Text(if (capturedBitmap == null) "撮影" else "添付する") }
        },
        dismissButton = { TextButton(onClose, content = aiInputCloseLabel) },
        title = attachPhotoLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!hasPermission) Text("カメラの使用を許可すると撮影できます。")
                Row(verticalAlignment = Alignment.Top) {
                    // Choosing a camera discards any captured bitmap and changes the
                    // selectedDevice key, which reopens the session on that camera.
                    devices.forEachIndexed { index, device ->
                        TextButton(
                            onClick = {
                                selectedDevice = index
                                capturedBitmap = null
                            }
                        ) { Text(if (index == selectedDevice) "✓ ${device.second}" else device.second) }
                    }
                }
                // Shows either the captured still or the live TextureView. Returning to the
                // preview creates a new view, and storing it in textureView reruns the session
                // effect.
                capturedBitmap?.let {
                    Image(
                        it.asImageBitmap(),
                        "撮影した写真",
                        Modifier.fillMaxWidth().height(280.dp)
                    )
                } ?: AndroidView(
                    modifier = Modifier.fillMaxWidth().height(280.dp),
                    factory = { viewContext ->
                        TextureView(viewContext).also { view ->
                            textureView = view
                            // These callbacks drive textureReady and textureReceivedData, which
                            // are the session effect's key and the button's gate.
                            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                override fun onSurfaceTextureAvailable(
                                    surface: SurfaceTexture,
                                    width: Int,
                                    height: Int
                                ) {
                                    textureReady = true
                                }

                                override fun onSurfaceTextureSizeChanged(
                                    surface: SurfaceTexture,
                                    width: Int,
                                    height: Int
                                ) = Unit

                                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                                    textureReady = false
                                    textureReceivedData = false
                                    // Returning true lets the TextureView release the
                                    // SurfaceTexture itself.
                                    return true
                                }

                                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                                    textureReceivedData = true
                                }
                            }
                        }
                    }
                )
                if (message.isNotBlank()) Text(
                    message,
                    color = MaterialTheme.colorScheme.error
                )
                // Retake clears the bitmap, which recycles it and brings the live preview back.
                if (capturedBitmap != null) TextButton({ capturedBitmap = null }, content = retakeLabel)
                Text("写真は添付後に確認してから送信できます。", style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}

/**
 * Shared label slots; the RowScope ones match the content parameter of Button and TextButton.
 */
val attachPhotoLabel: @Composable () -> Unit = { Text("写真を撮ってAIに添付") }
val retakeLabel: @Composable RowScope.() -> Unit = { Text("撮り直す") }
val aiInputCloseLabel: @Composable RowScope.() -> Unit = { Text("閉じる") }

/** The bitmap as PNG bytes, within the 10 MiB attachment limit. */
fun Bitmap.androidAiPng(): ByteArray = ByteArrayOutputStream().use { output ->
    check(compress(Bitmap.CompressFormat.PNG, 100, output)) { "写真を保存できません。" }
    // Quality 100 has no effect on PNG, which is lossless. A false result from compress throws
    // IllegalStateException, and an oversized result throws IllegalArgumentException; the dialog's
    // button handler shows either one as its message.
    output.toByteArray().also { require(it.size <= 10 * 1024 * 1024) { "添付は1件10MiBまでです。" } }
}
