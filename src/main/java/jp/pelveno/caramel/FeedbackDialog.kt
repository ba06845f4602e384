/*
 * Shows a modal feedback form where the current sender picks a category, writes text, attaches one
 * image and submits it. Every user action goes to a FeedbackController, and every view is drawn
 * from a FeedbackState. FeedbackDialog hosts the modal and the document picker, and it places
 * FeedbackForm above FeedbackButtons; both read the same state. The status string ("sent",
 * "unknown", "sending", "expired", "not_found") decides which texts and buttons appear, and busy
 * disables every input while work runs.
 */
package jp.pelveno.caramel

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun FeedbackDialog(state: FeedbackState, controller: FeedbackController) {
    // While closed nothing below is composed, so pickedAccount and the picker launcher leave
    // composition and start fresh when the dialog reopens.
    if (!state.opened) return

    val context = LocalContext.current
    // Holds the sender account from when the picker was launched; it is cleared as soon as any
    // result arrives, so an old value cannot match a later pick.
    var pickedAccount by remember { mutableStateOf<String?>(null) }
    val onImagePicked = { uri: Uri? ->
        val account = pickedAccount
        pickedAccount = null
        // 画像選択中に送信者が変わった場合は結果を捨てる
        if (uri != null && account == state.sender?.account) {
            // The display name is read from the provider's DISPLAY_NAME column; a missing cursor
            // or empty row falls back to a fixed name, and a null stream ends the block through
            // error with a user-facing message.
            controller.loadImage {
                val name = context.contentResolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME),
                    null,
                    null,
                    null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                } ?: "画像.png"
                val input = context.contentResolver.openInputStream(uri)
                    ?: error("画像を開けませんでした。もう一度選んでください。")
                feedbackImage(name, readFeedbackBytes(input))
            }
        }
    }
    // OpenDocument receives the MIME type array at launch and returns null on cancel, which
    // onImagePicked ignores.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        onImagePicked,
    )
    val keyboard = LocalSoftwareKeyboardController.current
    // 送信成功時はキーボードを閉じる。
    LaunchedEffect(state.status) {
        if (state.status == "sent") keyboard?.hide()
    }

    SettingsModal(onDismiss = controller::dismiss) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding()
                .imePadding()
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // When less than 240dp of height is left (for example when imePadding takes most of
            // it), the title block is dropped, padding shrinks to 8dp, and the surface fills the
            // full height instead of 96%.
            val compactHeight = maxHeight < 240.dp
            Surface(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth()
                    .fillMaxHeight(if (compactHeight) 1f else 0.96f),
                shape = MaterialTheme.shapes.medium,
                color = LocalCaramelPalette.current.paper,
                tonalElevation = 16.dp,
            ) {
                Column(modifier = Modifier.padding(if (compactHeight) 8.dp else 16.dp)) {
                    if (!compactHeight) {
                        Text("ご意見・お問い合わせ", style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(12.dp))
                        HorizontalDivider()
                        Spacer(Modifier.height(12.dp))
                    }

                    // weight(1f) gives the scrolling form only the leftover height, which keeps
                    // the divider and buttons visible below it.
                    FeedbackForm(
                        state = state,
                        controller = controller,
                        onChooseImage = {
                            pickedAccount = state.sender?.account
                            imagePicker.launch(arrayOf("image/png", "image/jpeg", "image/gif", "image/webp"))
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )

                    HorizontalDivider()
                    FeedbackButtons(state = state, controller = controller)
                }
            }
        }
    }
}

@Composable
private fun FeedbackImagePreview(image: FeedbackImage) {
    // Decoding is redone only when a different image is attached; runCatching with getOrNull turns
    // any decode failure, including the require check, into the text fallback.
    val preview = remember(image) {
        runCatching {
            // The first pass reads only the dimensions; zero width or height means the bytes are
            // not a decodable image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            val options = BitmapFactory.Options().apply {
                // Divides the longer side by 256 with a minimum of 1, so a 4000×3000 image gives
                // 15 (the decoder treats this as a hint), while a 200px image gives 0, which is
                // raised to 1.
                inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 256)
            }
            BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size, options)?.asImageBitmap()
        }.getOrNull()
    }
    if (preview != null) {
        Image(
            bitmap = preview,
            contentDescription = "添付画像",
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Fit,
        )
    } else {
        Text("画像", modifier = Modifier.size(72.dp))
    }
}

@Composable
fun FeedbackForm(
    state: FeedbackState,
    controller: FeedbackController,
    onChooseImage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.verticalScroll(rememberScrollState())
            .testTag("feedback-body"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // After a successful send, the whole input area is replaced by a confirmation.
        if (state.status == "sent") {
            Text("送信しました", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("ご意見をありがとうございます。システム管理者へ送信しました。")
        } else {
            state.sender?.let { sender ->
                Text(sender.name.ifBlank { sender.email }, fontWeight = FontWeight.Bold)
                if (sender.name.isNotBlank()) Text(sender.email, style = MaterialTheme.typography.bodySmall)
            }

            Text("どのような内容ですか？", fontWeight = FontWeight.Bold)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each button shows its selection both visually with a check prefix and to
                // accessibility services as a selected radio button; tapping it passes the
                // category value to the controller.
                FEEDBACK_CATEGORIES.forEach { (value, label) ->
                    OutlinedButton(
                        onClick = { controller.category(value) },
                        modifier = Modifier.heightIn(min = 48.dp)
                            .testTag("feedback-category-$value")
                            .semantics {
                                selected = state.category == value
                                role = Role.RadioButton
                            },
                        enabled = !state.busy,
                    ) {
                        Text(if (state.category == value) "✓ $label" else label)
                    }
                }
            }

            OutlinedTextField(
                value = state.content,
                onValueChange = controller::content,
                modifier = Modifier.fillMaxWidth().testTag("feedback-content"),
                enabled = !state.busy,
                label = { Text("内容") },
                placeholder = { Text("ご意見を入力してください") },
                maxLines = 12,
                minLines = 5,
            )
            // Only displays the count against 5000; the text field itself does not stop input at
            // that length.
            Text("${state.content.length} / 5000", modifier = Modifier.align(Alignment.End), style = MaterialTheme.typography.bodySmall)

            val image = state.image
            if (image == null) {
                OutlinedButton(
                    onClick = onChooseImage,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("feedback-add-image"),
                    enabled = !state.busy,
                ) { Text("画像を添付") }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FeedbackImagePreview(image)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(image.name, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Rounds up to whole kilobytes: 1 byte shows 1 KB, 1024 shows 1 KB, 1025
                        // shows 2 KB, and empty bytes show 0 KB.
                        Text("${(image.bytes.size + 1023) / 1024} KB", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(
                        onClick = controller::removeImage,
                        modifier = Modifier.heightIn(min = 48.dp)
                            .testTag("feedback-remove-image"),
                        enabled = !state.busy,
                    ) { Text("削除") }
                }
            }

            Text(
                "送信先：システム管理者\n名前・メールアドレスと、入力した内容・添付画像を送ります。",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Hidden after a successful send, because the sent view already gives the result.
        if (state.message.isNotBlank() && state.status != "sent") {
            Text(
                state.message,
                modifier = Modifier.testTag("feedback-message"),
            )
        }
    }
}

@Composable
fun FeedbackButtons(state: FeedbackState, controller: FeedbackController) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Disabled while busy, so the dialog cannot be closed in the middle of an operation.
        TextButton(
            onClick = controller::dismiss,
            modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-close"),
            enabled = !state.busy,
        ) { Text(if (state.status == "sent") "閉じる" else "やめる") }
        // Offered only when the outcome of an earlier send is uncertain or expired.
        if (state.status in setOf("unknown", "sending", "expired")) {
            OutlinedButton(
                onClick = controller::checkStatus,
                modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-check"),
                enabled = !state.busy,
            ) { Text("送信状況を確認") }
        }
        // Hidden once sent or expired; it is enabled only when not busy and the content has
        // non-blank text.
        if (state.status !in setOf("sent", "expired")) {
            Button(
                onClick = controller::submit,
                modifier = Modifier.heightIn(min = 48.dp).testTag("feedback-send"),
                enabled = !state.busy && state.content.isNotBlank(),
            ) {
                Text(
                    if (state.status in setOf("unknown", "sending", "not_found")) "同じ内容で再試行" else "送信する",
                )
            }
        }
    }
}
