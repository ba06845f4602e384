/*
 * Runs a mutation and then a reload of the parent listing on the IO dispatcher, and replaces the
 * screen and posts a notice only while generation equals epoch.
 */
package jp.pelveno.caramel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Completes a mutation, then reloads the parent listing from the backend. */
suspend fun FileController.mutate(epoch: Int, success: String, operation: suspend (AccessContext, String) -> Unit, scope: DriveScope, idToken: String, parent: Entry) {
    // Tells a failed mutation apart from a failed reload, so the notice says whether the change
    // itself happened.
    var opSucceeded = false
    try {
        withContext(Dispatchers.IO) { operation(scope.context, idToken) }
        opSucceeded = true
        val listing = withContext(Dispatchers.IO) { api.list(scope.context, parent.id, parent.path, idToken) }
        if (epoch == generation) {
            screen = screen.copy(listing = listing, entries = listing.entries, busy = false, progress = null, selectedIds = emptySet())
            notice(success)
        }
    } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
        if (epoch == generation) {
            screen = screen.copy(busy = false, progress = null)
            // For a BatchFailure the message starts with completed/total, so 3 of 5 done gives
            // 3/5, and then explains its cause.
            val primary = (exception as? BatchFailure)?.let { "${it.completed}/${it.total}件完了。${explainFailure(it.cause as Exception)}" } ?: explainFailure(exception)
            notice(if (opSucceeded) "$success 一覧の更新に失敗しました。再読込みしてください。" else "$primary 操作を繰り返す前に一覧を再読込みしてください。", true)
        }
    }
}
