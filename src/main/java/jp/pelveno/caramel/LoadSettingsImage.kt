/*
 * Reads an image from a content URI on the IO dispatcher and publishes the result through Compose
 * states: the bitmap on success, or a fixed message on failure.
 */
package jp.pelveno.caramel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadSettingsImage(
    context: Context,
    uri: Uri,
    image: MutableState<Bitmap?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        image.value = withContext(Dispatchers.IO) {
            val bytes = context.contentResolver.openInputStream(uri)?.use(::readImageInput)
                ?: throw IllegalStateException("画像を開けません")
            settingsImage(bytes)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = "画像を読み取れません。20 MB以下・PNG/JPEG・16メガピクセル以下の画像を選んでください。"
    } finally {
        // Loading is cleared on success, failure and cancellation alike.
        loading.value = false
    }
}
