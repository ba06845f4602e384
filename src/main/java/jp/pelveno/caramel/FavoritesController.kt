/*
 * Keeps favorites UI state in Compose state and runs at most one read or update at a time on the
 * owner scope, with the transport call on the io dispatcher. Each request and each reset bump a
 * shared generation counter. Reset also cancels the job. Results or errors from an older request
 * or a different access context are then discarded. Updates go through only after a successful
 * load.
 */
package jp.pelveno.caramel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoritesController(
    private val owner: CoroutineScope,
    private val context: () -> AccessContext?,
    private val token: () -> String?,
    private val api: FavoritesTransport,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    var state by mutableStateOf(FavoritesState())
        private set
    private var generation = 0L
    private var job: Job? = null

    fun reset() {
        generation++
        job?.cancel()
        job = null
        state = FavoritesState()
    }

    fun reload() = request { accessContext, idToken -> api.read(accessContext, idToken) }

    fun set(favorite: FavoriteFolder, saved: Boolean) {
        // Updates are refused before a load has succeeded and while another request is in flight.
        if (!state.loaded || state.busy) return
        request { accessContext, idToken -> api.set(accessContext, favorite, saved, idToken) }
    }

    private fun request(operation: (AccessContext, String) -> List<FavoriteFolder>) {
        // A missing context or token, or a running request, returns silently with state unchanged.
        val accessContext = context() ?: return
        val idToken = token() ?: return
        if (state.busy) return
        // The captured generation lets the coroutine detect a later request or reset.
        val expected = ++generation
        state = state.copy(busy = true, error = null)
        job = owner.launch {
            try {
                val items = withContext(io) { operation(accessContext, idToken) }
                // Drop results from superseded requests or a changed access context.
                if (generation == expected && context() == accessContext) {
                    state = FavoritesState(items, loaded = true)
                }
            } catch (exception: CancellationException) {
                // Rethrown so that a cancelled job, as after reset, is not shown as an error.
                throw exception
            } catch (exception: Exception) {
                if (generation == expected && context() == accessContext) {
                    // The flag busy is cleared while the earlier items and loaded flag are kept,
                    // so the previous list stays visible beside the message.
                    state = state.copy(
                        busy = false,
                        error = if (exception is ApiFailure && exception.code == "favorites_full")
                             "お気に入りは50件までです。不要な登録を解除してください。"
                        else "お気に入りを更新できませんでした。再読込みして確認してください。",
                    )
                }
            }
        }
    }
}
