/*
 * Loads a preview off the main thread and publishes it, or an error state, only if no newer
 * preview generation started meanwhile.
 */
package jp.pelveno.caramel

import java.util.concurrent.CancellationException

import jp.pelveno.caramel.preview.PreviewKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileController.loadPreview(
    expected: Int,
    scope: DriveScope,
    entry: Entry,
    currentToken: String,
    limit: Long,
    kind: PreviewKind
) {
    try {
        val preview = withContext(Dispatchers.IO) {
            showPreviewResult(scope, entry, currentToken, limit, kind)
        }
        // Success also requires the screen to still show the same scope.
        if (expected == previewGeneration && screen.scope == scope) {
            this.preview = preview
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation never becomes an error preview.
        throw e
    } catch (e: Exception) {
        if (expected == previewGeneration) {
            this.preview = FilePreviewState(entry, error = explainFailure(e))
        }
    }
}
