/*
 * Shows a modal preview for a file entry and decides how much of a file each preview kind may
 * load. `previewLimit` maps the detected kind to a byte cap. `FilePreviewDialog` decodes
 * `state.bytes` off the main thread into a `RenderedPreview`: a downsampled image, one rendered
 * PDF page, or UTF-8 text. It then chooses among the state's error, media or document previews and
 * that rendered result. The `page` state is a key of the decoding producer, so paging re-renders
 * the PDF.
 */
package jp.pelveno.caramel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import jp.pelveno.caramel.preview.PreviewKind
import jp.pelveno.caramel.preview.previewKind
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One decoding outcome; a null preview means decoding is still running, and `pages` defaults to 1
 * so non-PDF results show no paging row.
 */
private data class RenderedPreview(
  val bitmap: Bitmap? = null,
  val text: String? = null,
  val pages: Int = 1,
  val error: String? = null
)

/**
 * Returns the byte cap for the detected kind: 20 MiB (20,971,520 bytes) for images and PDFs, 1 MiB
 * for text-like kinds, no effective cap for video and audio, and null when the kind is
 * unsupported.
 */
fun previewLimit(file: Entry): Long? =
  when (previewKind(file.name, file.mimeType, true)) {
    PreviewKind.IMAGE, PreviewKind.PDF -> 20L * 1024 * 1024
    PreviewKind.TEXT, PreviewKind.HTML, PreviewKind.SVG -> 1024L * 1024
    PreviewKind.VIDEO, PreviewKind.AUDIO -> Long.MAX_VALUE
    PreviewKind.UNSUPPORTED -> null
  }

@Composable
fun FilePreviewDialog(state: FilePreviewState, onClose: () -> Unit, onSave: (Entry) -> Unit) {
  val kind = previewKind(state.file.name, state.file.mimeType, true)
  val context = LocalContext.current
  // Keyed on the file id so opening another file starts again at the first page.
  var page by remember(state.file.id) { mutableIntStateOf(0) }
  // Restarts whenever the bytes or the page change; resetting the value to null first makes the
  // spinner show while a new page renders.
  val preview =
    androidx.compose.runtime.produceState<RenderedPreview?>(null, state.bytes, page) {
      value = null
      // With no bytes the value stays null, so only the state's error, media or document branches
      // can replace the spinner.
      val bytes = state.bytes ?: return@produceState
      value =
        try {
          withContext(Dispatchers.IO) {
            when (kind) {
              PreviewKind.IMAGE -> {
                // This pass reads only the dimensions, without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // A header that cannot be decoded leaves the dimensions outside 1..32768, and
                // `require` then throws into the generic error branch below.
                require(bounds.outWidth in 1..32768 && bounds.outHeight in 1..32768)
                // Downsample by powers of two until both sides fit within 2048 px.
                val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                // Example: 5000x3000 needs sample 2 (2500, still over 2048), then 4 (1250x750),
                // which fits.
                while (
                  bounds.outWidth / options.inSampleSize > 2048 ||
                    bounds.outHeight / options.inSampleSize > 2048
                ) {
                  options.inSampleSize *= 2
                }
                // A failed full decode returns null, and `requireNotNull` turns that into the same
                // error message.
                RenderedPreview(requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)))
              }
              PreviewKind.PDF -> {
                // `PdfRenderer` reads from a seekable file descriptor, so the bytes go to a cache
                // file, which the `finally` deletes even when rendering fails.
                val temp = File.createTempFile("preview-", ".pdf", context.cacheDir)
                try {
                  temp.writeBytes(bytes)
                  ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { renderer ->
                      require(renderer.pageCount > 0)
                      // Clamping keeps an out-of-range page index on a valid page.
                      renderer
                        .openPage(page.coerceIn(0, renderer.pageCount - 1))
                        .use { pdfPage ->
                          val scale =
                            minOf(1.5f, 1600f / maxOf(pdfPage.width, pdfPage.height))
                          // Caps the longer side at 1600 px and the zoom at 1.5x; a 612x792 page
                          // gives min(1.5, 2.02)=1.5, so 918x1188, while 2000x1000 gives 0.8, so
                          // 1600x800.
                          val bitmap =
                            Bitmap.createBitmap(
                              (pdfPage.width * scale).toInt().coerceAtLeast(1),
                              (pdfPage.height * scale).toInt().coerceAtLeast(1),
                              Bitmap.Config.ARGB_8888,
                            )
                          // Fills the bitmap white so that transparent page areas do not show
                          // through.
                          bitmap.eraseColor(0xffffffff.toInt())
                          pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                          RenderedPreview(bitmap = bitmap, pages = renderer.pageCount)
                        }
                    }
                  }
                } finally {
                  temp.delete()
                }
              }
              else -> RenderedPreview(text = String(bytes, Charsets.UTF_8))
            }
          }
        } catch (error: CancellationException) {
          throw error
        } catch (_: Exception) {
          RenderedPreview(error = "このファイルのプレビューを表示できません。端末に保存して開けます。")
        }
    }
  val image = preview.value?.bitmap
  // Keyed on the current bitmap; when a new page or file replaces it, or the dialog closes, the
  // previously captured bitmap is recycled.
  DisposableEffect(image) {
    val rendered = preview.value?.bitmap
    onDispose { rendered?.recycle() }
  }
  SettingsModal(onClose) {
    SettingsModalContent(
      state.file.name,
      {
        TextButton(onClick = { onSave(state.file) }) { Text("保存する") }
        TextButton(onClick = onClose) { Text("閉じる") }
      },
    ) {
      val media = state.media
      val document = state.document
      // Order matters: the state's error, media and document previews take precedence over
      // anything decoded from bytes.
      when {
        state.error != null ->
          Text(state.error, color = MaterialTheme.colorScheme.error)
        media != null -> {
          // `key` gives each media object a fresh player composable instead of reusing the old
          // one's state.
          key(media) {
            // Video takes the remaining height through `weight`; audio only spans the width.
            AndroidMediaPreview(
              media,
              kind == PreviewKind.VIDEO,
              if (kind == PreviewKind.VIDEO) Modifier.weight(1f).fillMaxWidth()
              else Modifier.fillMaxWidth(),
            )
          }
        }
        document != null -> {
          key(document) {
            AndroidDocumentPreview(document, Modifier.weight(1f).fillMaxWidth())
          }
        }
        preview.value?.error != null ->
          Text(preview.value!!.error!!, color = MaterialTheme.colorScheme.error)
        preview.value == null -> CircularProgressIndicator()
        preview.value!!.bitmap != null -> {
          val rendered = preview.value!!
          Image(
            rendered.bitmap!!.asImageBitmap(),
            "ファイルのプレビュー",
            Modifier.weight(1f).fillMaxWidth(),
            contentScale = ContentScale.Fit,
          )
          // Only PDFs report more than one page, so only they get the paging row.
          if (rendered.pages > 1) {
            Row(
              Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.SpaceBetween,
              verticalAlignment = Alignment.Top,
            ) {
              // Changing `page` restarts the producer; the enabled checks keep it in 0..pages-1,
              // e.g. with 3 pages, page 2 shows "3 / 3" and disables the next button.
              TextButton(
                onClick = { page -= 1 },
                enabled = page > 0,
              ) { Text("前") }
              Text("${page + 1} / ${rendered.pages}")
              TextButton(
                onClick = { page += 1 },
                enabled = page + 1 < rendered.pages,
              ) { Text("次") }
            }
          }
        }
        else ->
          SelectionContainer(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Text sits in a scrolling selection container; a missing text shows as empty.
            Text(preview.value!!.text ?: "")
          }
      }
    }
  }
}
