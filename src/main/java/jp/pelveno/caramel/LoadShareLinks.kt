/*
 * Fetches an entry's existing share links on the IO dispatcher. Only when no newer request has
 * changed the generation does it show them, clear busy and progress, and post a notice if there
 * are none or if the fetch failed.
 */
package jp.pelveno.caramel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileController.loadShareLinks(
    epoch: Int,
    scope: DriveScope,
    entry: Entry,
    idToken: String,
) {
    try {
        val links = withContext(Dispatchers.IO) { api.shareLinks(scope.context, entry, idToken) }
        // A stale epoch means a later request took over, so this result is dropped.
        if (epoch == generation) {
            screen = screen.copy(
                busy = false,
                progress = null,
                shareLinks = links.takeIf { it.isNotEmpty() },
            )
            if (links.isEmpty()) notice("この項目には既存の共有リンクがありません。")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (epoch == generation) {
            screen = screen.copy(busy = false, progress = null)
            notice(explainFailure(error), error = true)
        }
    }
}
