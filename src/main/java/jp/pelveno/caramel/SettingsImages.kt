/*
 * Lets the user pick a PNG or JPEG from the device or from a drive folder browser, checks and
 * decodes it under size limits, shows a confirmation preview, and uploads it through the
 * controller as a Base64 PNG. For local picks, readImageInput and settingsImage run on the IO
 * dispatcher; drive picks arrive as bytes in state.imageBytes and go through settingsImage in the
 * onImage callback. Setting pending opens the confirmation modal, and its DisposableEffect
 * recycles the previous bitmap whenever pending changes or the composable leaves.
 * settingsImageBytes re-encodes for every crop position, and that encoded result is both what the
 * preview shows and what gets uploaded.
 */
package jp.pelveno.caramel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 20 MiB cap, enforced both while reading a stream and again on any byte array passed to
 * settingsImage.
 */
private const val MAXIMUM_PICKER_FILE_BYTES = 20 * 1024 * 1024
/**
 * Cap on the re-encoded PNG output, 3 MiB; larger results make settingsImageBytes throw.
 */
private const val MAXIMUM_PNG_BYTES = 3 * 1024 * 1024
/**
 * Longest side allowed for avatars; other images are capped at 2560 in the scale step of
 * settingsImageBytes.
 */
private const val MAXIMUM_AVATAR_SIZE = 1024

// 上限を超える入力は読み切る前に拒否する。
fun readImageInput(input: InputStream): ByteArray {
    val stream = ByteArrayOutputStream()
    // Reads in 64 KiB chunks, so at most one chunk is buffered past the last size check.
    val buffer = ByteArray(64 * 1024)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // The check runs before each write, so a stream of exactly 20 MiB passes while one byte
        // more throws IllegalArgumentException without buffering the rest.
        require(stream.size() + read <= MAXIMUM_PICKER_FILE_BYTES)
        stream.write(buffer, 0, read)
    }
    return stream.toByteArray()
}

// PNG / JPEG で、寸法と画素数が上限内のものだけを復号する。
fun settingsImage(bytes: ByteArray): Bitmap {
    // Rejects oversized input before any decoding work.
    require(bytes.size <= MAXIMUM_PICKER_FILE_BYTES)
    val options = BitmapFactory.Options()
    // With inJustDecodeBounds set, decoding allocates no pixels and only fills outMimeType,
    // outWidth and outHeight; unreadable data leaves the width at -1, which fails the range check
    // below.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    // Each side must be 1..8192 and the area at most 16,777,216 pixels, e.g. 8192×2048 passes
    // exactly while 8192×4096 (33,554,432) is rejected.
    require(
        options.outMimeType in setOf("image/png", "image/jpeg") &&
            options.outWidth in 1..8192 &&
            options.outHeight in 1..8192 &&
            options.outWidth.toLong() * options.outHeight <= 16_777_216L,
    )
    // The full decode; a null result becomes IllegalArgumentException through requireNotNull.
    return requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
}

// アバターは position に応じて正方形に切り出し、縮小した PNG にする。
fun settingsImageBytes(image: Bitmap, avatar: Boolean, position: Float): ByteArray {
    val min = minOf(image.width, image.height)
    val bitmap =
        if (avatar) {
            // Takes a min×min square offset along the longer axis; position 0 keeps the left or
            // top edge, 1 the right or bottom, e.g. 1200×800 at 0.5 gives x = 400×0.5 = 200, y =
            // 0, an 800×800 square.
            Bitmap.createBitmap(
                image,
                ((image.width - min) * position).toInt(),
                ((image.height - min) * position).toInt(),
                min,
                min,
            )
        } else {
            image
        }
    // Scale is capped at 1.0 so images are never enlarged, e.g. 3000×2000 non-avatar gives
    // 2560/3000 ≈ 0.853 and becomes 2560×1706, while an 800×800 avatar stays 800×800.
    val scale = minOf(1.0, (if (avatar) MAXIMUM_AVATAR_SIZE.toDouble() else 2560.0) / maxOf(bitmap.width, bitmap.height))
    val scaled =
        Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    try {
        val stream = ByteArrayOutputStream()
        // A failed compress or an output above 3 MiB throws; the caller turns that into a null
        // result and the too-large message.
        require(scaled.compress(Bitmap.CompressFormat.PNG, 100, stream) && stream.size() <= MAXIMUM_PNG_BYTES)
        return stream.toByteArray()
    } finally {
        // Only the intermediate bitmaps are recycled, never the caller's image, which stays owned
        // by pending; the identity checks cover the case where scaling or cropping hands back the
        // same object.
        if (scaled !== bitmap && scaled !== image) scaled.recycle()
        if (bitmap !== image) bitmap.recycle()
    }
}

/**
 * 設定画像を選択してアップロードする。
 */
@Composable
internal fun SettingsImages(
    controller: DriveSettingsController,
    enabled: Boolean,
    section: String,
    confirm: (SettingConfirmation) -> Unit,
) {
    // Decoded image awaiting confirmation; a non-null value shows the confirmation modal.
    var pending by remember { mutableStateOf<Bitmap?>(null) }
    // Setting key the upload goes under; it is set before the picker opens because the picker
    // result does not carry it.
    var imageKey by remember { mutableStateOf("logo") }
    // Keyed on pending, so each newly chosen image starts with a centred crop of 0.5.
    var imagePosition by remember(pending) { mutableStateOf(0.5f) }
    var imageError by remember { mutableStateOf<String?>(null) }
    var imageLoading by remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Profile offers only the avatar key; other sections list four keys in a fixed order.
    val keys = if (section == "profile") linkedMapOf("avatar" to "プロフィール画像") else linkedMapOf("logo" to "ロゴ", "background" to "ログイン背景", "logoheader" to "ヘッダーロゴ", "favicon" to "ファビコン")
    val context = LocalContext.current
    // A null uri means the user cancelled the document picker, and state is left untouched.
    val selectLocal = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        imageLoading = true
        imageError = null
        // Any failure while opening, reading or checking the file shows the same single error
        // message.
        scope.launch {
            try {
                pending =
                    withContext(Dispatchers.IO) {
                        settingsImage(requireNotNull(context.contentResolver.openInputStream(uri)).use(::readImageInput))
                    }
            } catch (e: Exception) {
                imageError = "画像を読み取れません。"
            } finally {
                imageLoading = false
            }
        }
    }
    DisposableEffect(pending) {
        // 差し替え時や画面離脱時に生ビットマップを残さない。
        val bitmap =
            pending
        // onDispose sees the bitmap captured for that key, so after pending is replaced it is the
        // old image that gets recycled.
        onDispose { bitmap?.recycle() }
    }
    keys.forEach { (key, label) ->
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(label)
            OutlinedButton({
                imageKey = key
                // Records which key to upload to before launching the picker, limited to PNG and
                // JPEG types.
                selectLocal.launch(arrayOf("image/png", "image/jpeg"))
            }, enabled = enabled && !imageLoading) { Text("端末から選択") }
            TextButton({
                // Reset only reaches the controller after the user accepts the confirmation.
                confirm(
                    SettingConfirmation("画像をリセット", "$label を既定の表示に戻します。") {
                        controller.change("image_reset", mapOf("key" to key))
                    },
                )
            }, enabled = enabled) { Text("既定に戻す") }
        }
    }
    if (section == "profile") {
        OutlinedButton({
            pickerOpen = true
            // Opens the drive browser at its top level.
            controller.browseImages()
        }, enabled = enabled && !imageLoading) { Text("Xdriveから選択") }
    }
    if (imageLoading) Text("画像を読み込んでいます…")
    imageError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (pickerOpen) {
        SettingsImagePicker(
            controller = controller,
            onClose = {
                pickerOpen = false
                controller.clearImage()
            },
            onImage = { bytes ->
                pickerOpen = false
                imageKey = "avatar"
                try {
                    // Drive bytes skip readImageInput, so the size cap here comes only from the
                    // first check in settingsImage.
                    pending = settingsImage(bytes)
                    imageError = null
                } catch (e: Exception) {
                    imageError = "画像を読み取れません。"
                }
                controller.clearImage()
            },
        )
    }
    pending?.let { bitmap ->
        val sizedBytes =
            remember(bitmap, imagePosition) {
                // Re-encodes whenever the bitmap or crop position changes; null means the PNG was
                // too large or encoding failed.
                runCatching { settingsImageBytes(bitmap, section == "profile", imagePosition) }
                    .getOrNull()
            }
        val preview =
            remember(sizedBytes) {
                // The preview is decoded from the encoded bytes, so it shows exactly the crop and
                // downscale that would be uploaded.
                sizedBytes?.let { bytes ->
                    BitmapFactory
                        .decodeByteArray(bytes, 0, bytes.size)
                        .asImageBitmap()
                }
            }
        // Dismissing clears pending, which lets the DisposableEffect recycle the bitmap.
        SettingsModal(onDismiss = { pending = null }) {
            SettingsModalContent(
                (keys[imageKey] ?: "") + "を確認",
                actions = {
                    TextButton({ pending = null }) { Text("キャンセル") }
                    Button({
                        // The save button is enabled only while sizedBytes is non-null, which the
                        // !! relies on.
                        controller.change(
                            "image_upload",
                            mapOf("key" to imageKey, "image" to Base64.getEncoder().encodeToString(sizedBytes!!)),
                        )
                        pending = null
                    }, enabled = enabled && sizedBytes != null) { Text("保存") }
                },
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (preview != null) {
                        Image(
                            preview,
                            null,
                            Modifier
                                .fillMaxWidth()
                                .height(220.dp),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text("画像が大きすぎます。別の画像を選んでください。", color = MaterialTheme.colorScheme.error)
                    }
                    // The crop slider appears only for non-square avatars, since a square image
                    // has zero offset on both axes.
                    if (section == "profile" && bitmap.width != bitmap.height) {
                        Text("切り取り位置")
                        // Uses the Slider default range of 0 to 1, matching what
                        // settingsImageBytes expects for position.
                        Slider(imagePosition, { imagePosition = it })
                    }
                    Text("この画像をXdriveへ保存します。")
                }
            }
        }
    }
}

/**
 * Wraps the picker panel in a modal that ignores dismissal while the controller is busy.
 */
@Composable
private fun SettingsImagePicker(
    controller: DriveSettingsController,
    onClose: () -> Unit,
    onImage: (ByteArray) -> Unit,
) {
    SettingsModal(
        onDismiss = {
            if (!controller.state.busy) onClose()
        },
    ) {
        SettingsImagePickerPanel(controller, onClose, onImage)
    }
}

/**
 * Browses drive folders through controller.browseImages, keeps its own stack of parent folders for
 * going back, and passes loaded image bytes to onImage.
 */
@Composable
internal fun SettingsImagePickerPanel(
    controller: DriveSettingsController,
    onClose: () -> Unit,
    onImage: (ByteArray) -> Unit,
) {
    val state = controller.state
    val listing = state.imageListing
    // 開いたフォルダーの親をたどるための履歴。
    var parents by
        remember {
            mutableStateOf<List<Entry>>(
                emptyList(),
            )
        }
    // 読み込みが済んだ画像を呼び出し元へ渡す。
    LaunchedEffect(state.imageBytes) {
        // Runs each time imageBytes changes to a new value; the caller clears it through
        // clearImage after handling.
        state.imageBytes?.let(onImage)
    }
    SettingsModalContent(
        "Xdriveの画像を選択",
        actions = {
            TextButton(
                onClose,
                enabled = !state.busy,
            ) { Text("キャンセル") }
        },
    ) {
        Row(Modifier.testTag("image-picker-navigation")) {
            TextButton({
                // Going to the top level also empties the parent history.
                parents = emptyList()
                controller.browseImages()
            }, enabled = !state.busy) { Text("最上位へ") }
            TextButton({
                // Pops the last parent; the button is disabled on an empty list, so last() is
                // never called on empty.
                val parent = parents.last()
                parents = parents.dropLast(1)
                controller.browseImages(parent)
            }, enabled = !state.busy && parents.isNotEmpty()) { Text("戻る") }
        }
        // An empty path or a missing listing both show "/".
        Text(
            listing?.folder?.path?.joinToString(" / ")?.ifEmpty { "/" } ?: "/",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Keyed on the folder id so each folder starts scrolled to the top.
        key(listing?.folder?.id) {
            val scroll = rememberScrollState()
            // Only folders and PNG or JPEG files are listed, matching what settingsImage accepts.
            val entries =
                listing?.entries?.filter { it.isFolder() || it.mimeType in setOf("image/png", "image/jpeg") }
                    ?: emptyList()
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(end = 14.dp)
                        .verticalScroll(scroll)
                        .testTag("image-picker-list"),
                ) {
                    for (entry in entries) {
                        TextButton(
                            onClick = {
                                if (entry.isFolder()) {
                                    // Pushes the current folder before descending; nothing happens
                                    // while no listing is loaded.
                                    listing?.folder?.let { folder ->
                                        parents = parents + folder
                                        controller.browseImages(entry)
                                    }
                                } else {
                                    controller.loadImage(entry)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        ) {
                            Text(
                                (if (entry.isFolder()) "▸ " else "") + entry.name,
                                Modifier.fillMaxWidth(),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Offers a further request for the same folder while the listing reports a
                    // next cursor.
                    if (listing?.nextCursor != null) {
                        TextButton({
                            controller.browseImages(listing.folder, true)
                        }, enabled = !state.busy) { Text("さらに読み込む") }
                    }
                    // The empty-folder message waits until loading has finished.
                    if (listing != null && entries.isEmpty() && !state.busy) {
                        Text("選択できる画像・フォルダーはありません。", Modifier.padding(vertical = 12.dp))
                    }
                }
            }
        }
        // A fixed-height status line; the busy text takes precedence over any error.
        Text(
            if (state.busy) "読み込んでいます…" else state.error ?: "",
            Modifier
                .fillMaxWidth()
                .height(44.dp),
            color = if (state.error != null) MaterialTheme.colorScheme.error else LocalCaramelPalette.current.muted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
