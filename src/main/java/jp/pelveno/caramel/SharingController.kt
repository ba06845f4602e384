/*
 * Runs the sharing panel for one drive entry. open stores the scope's access context and reloads,
 * and every network action goes through run, which works on one daemon thread and posts the
 * resulting SharingState to the main looper. A generation counter, bumped by each run and by
 * dismiss, drops results from superseded work.
 */
package jp.pelveno.caramel

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class SharingController(
    api: CaramelApi,
    private val session: () -> ManagementSession?,
    private val scope: () -> DriveScope?,
) : AutoCloseable {
    private val api = SharingApi(api)
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-sharing").apply { isDaemon = true }
    }
    private var job: Future<*>? = null
    /**
     * Each run captures this value, and a posted result whose captured value no longer matches is
     * discarded.
     */
    private var generation = 0L
    private var context: AccessContext? = null
    var state by mutableStateOf(SharingState())
        private set

    fun open(file: Entry) {
        dismiss()
        val contextResponse = scope()?.context ?: return
        context = contextResponse
        state = SharingState(file = file)
        reload()
    }

    private fun run(block: (AccessContext, Entry, String) -> SharingState) {
        val file = state.file ?: return
        val activeContext = context ?: return
        val activeSession = session() ?: return
        val activeScope = scope()
        // A changed context or an action already in flight makes the call a silent no-op, not a
        // queued request.
        if (activeScope?.context != activeContext || state.busy) return
        generation += 1
        val currentGeneration = generation
        val before = state
        state = state.copy(busy = true, candidates = emptyList(), error = null, notice = null)
        job = worker.submit {
            val result = try {
                block(activeContext, file, activeSession.idToken)
            } catch (failure: Exception) {
                // On failure the pre-run state comes back with only the error added, so the loaded
                // settings stay visible.
                before.copy(busy = false, candidates = emptyList(), error = sharingError(failure), notice = null)
            }
            // 世代・スコープ・セッションが変わっていない場合だけ、メインスレッドで結果を反映します。
            Handler(Looper.getMainLooper()).post {
                if (generation != currentGeneration) return@post
                // The session is compared by identity, so even a replaced session with the same
                // token discards the result.
                if (scope()?.context != activeContext || session() !== activeSession) return@post
                state = result.copy(busy = false)
            }
        }
    }

    private fun load(
        activeContext: AccessContext,
        file: Entry,
        token: String,
    ): SharingState {
        val settings = api.read(activeContext, file, token)
        // Only folders fetch an ACL. An ACL failure still returns the settings with aclError,
        // while a settings failure reaches run's catch.
        val acl = if (file.isFolder()) {
            try {
                api.acl(activeContext, file, token)
            } catch (failure: Exception) {
                return SharingState(file, sharing = settings, aclError = sharingError(failure))
            }
        } else null
        return SharingState(file, sharing = settings, acl = acl)
    }

    fun reload() = run(::load)

    fun search(query: String, acl: Boolean) {
        // Captured before run marks the state busy, so the result keeps the current settings and
        // replaces only the candidates.
        val before = state
        run { activeContext, file, token ->
            before.copy(candidates = api.search(activeContext, file, token, query, acl), error = null)
        }
    }

    fun clearCandidates() {
        state = state.copy(candidates = emptyList())
    }

    fun change(fields: JsonObject, acl: Boolean = false) {
        // 書き込み権限がある場合だけ変更します。
        if (scope()?.accessMode != "write") return
        run { activeContext, file, token ->
            api.change(activeContext, file, token, fields, acl)
            // Reloading after the write shows the server's saved values. If change throws, no
            // reload happens.
            load(activeContext, file, token).copy(notice = "変更を保存しました。")
        }
    }

    fun enableAcl() {
        // Requires a loaded ACL that reports canConfigure. Its snapshot is sent back with enable
        // set.
        val snapshot = state.acl?.takeIf { it.canConfigure }?.snapshot ?: return
        // 書き込み権限がある場合だけ有効にします。
        if (scope()?.accessMode != "write") return
        run { activeContext, file, token ->
            api.change(
                activeContext,
                file,
                token,
                buildJsonObject { put("snapshot", snapshot) },
                acl = true,
                enable = true,
            )
            load(activeContext, file, token).copy(notice = "詳細権限を有効にしました。")
        }
    }

    fun dismiss() {
        // Bumping the generation voids any result already posted, since cancel cannot recall it.
        generation += 1
        job?.cancel(true)
        job = null
        context = null
        state = SharingState()
    }

    override fun close() {
        dismiss()
        worker.shutdownNow()
    }
}
