/*
 * Applies an operation to each source entry in order. It reports "current/total" progress, and
 * after each success it deselects that entry on the main thread. The first failure stops the
 * batch.
 */
package jp.pelveno.caramel

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun FileController.mutateEntries(
    sources: List<Entry>,
    epoch: Int,
    verb: String,
    operation: (AccessContext, Entry, String) -> Unit,
    context: AccessContext,
    target: String,
) {
    sources.forEachIndexed { index, entry ->
        coroutineContext.ensureActive()
        progress(epoch, "${verb}中 ${index + 1}/${sources.size}件")
        try {
            operation(context, entry, target)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Carries the zero-based index and batch size, so entries before it are already done.
            throw BatchFailure(index, sources.size, error)
        }
        withContext(Dispatchers.Main) { removeSelection(epoch, entry) }
    }
}
