/*
 * Runs settings reads, writes, searches and image browsing for the current drive scope on one
 * background thread, and publishes the results as Compose state on the main thread. openSection
 * captures the scope's AccessContext. Each later operation goes through run, which marks the state
 * busy, calls the block with the session's idToken, and posts the result back only if the
 * generation, scope context and session are all unchanged. dismiss bumps the generation and resets
 * the state, so late results are dropped, and close also stops the worker.
 */
package jp.pelveno.caramel

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.Future

class DriveSettingsController(
    api: CaramelApi,
    private val session: () -> ManagementSession?,
    private val scope: () -> DriveScope?,
) : AutoCloseable {
    private val files = api
    private val api = DriveSettingsApi(api)
    /**
     * One daemon thread runs requests one at a time and does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "caramel-drive-settings").apply { isDaemon = true } }
    private var context: AccessContext? = null
    private var job: Future<*>? = null
    /**
     * Incremented by each run and by dismiss, and a posted result applies only if it still equals
     * the value captured when the job was submitted.
     */
    private var generation = 0L
    var state by mutableStateOf(DriveSettingsState()); private set
    fun open() = openSection("profile")

    fun openSection(section: String) {
        if (section !in driveSettingsSections) return
        dismiss()
        // With no scope context the state stays at the closed default that dismiss just set.
        val captured = scope()?.context ?: return
        context = captured
        state = DriveSettingsState(opened = true, section = section)
        reload()
    }

    private fun run(reloadOnFailure: Boolean = true, block: (AccessContext, String) -> DriveSettingsState) {
        val active = context ?: return
        val current = session() ?: return
        // A call made while busy, closed or after the scope changed is dropped silently and not
        // queued.
        if (!state.opened || state.busy || scope()?.context != active) return
        val current_generation = ++generation
        val previous = state
        state = state.copy(busy = true, error = null, notice = null)
        job = worker.submit {
            val next = try {
                block(active, current.idToken)
            } catch (e: Exception) {
                // For example, invalid_input keeps the entered secrets and leaves requiresReload
                // false so the user can retry, while access_denied clears the secrets and sets
                // requiresReload when reloadOnFailure is true.
                val recovery = e is ApiFailure &&
                    e.code in setOf("settings_rejected", "invalid_input")
                val message = settingsError(e)
                previous.copy(
                    busy = false,
                    error = message,
                    notice = null,
                    secrets = if (recovery) previous.secrets else emptyMap(),
                    requiresReload = if (reloadOnFailure) !recovery else previous.requiresReload,
                )
            }
            Handler(Looper.getMainLooper()).post {
                // 閉じた後・接続先やセッションが変わった後に届いた結果は反映しない
                if (current_generation != generation ||
                    scope()?.context != active ||
                    session() !== current
                ) return@post
                // Forces busy off whatever state the block returned.
                state = next.copy(busy = false)
            }
        }
    }

    fun select(section: String) {
        if (section in driveSettingsSections && !state.busy) {
            // A fresh state drops the page, secrets, candidates and image data of the previous
            // section.
            state = DriveSettingsState(opened = true, section = section)
            reload()
        }
    }

    fun reload() {
        val requested = state.section
        run { active, token -> DriveSettingsState(
            opened = true, section = requested,
            page = api.read(active, requested, token),
        ) }
    }

    fun search(query: String, itemId: String = "") {
        if (state.busy) return
        // Clearing first means both the block's base state and the failure fallback carry no old
        // candidates.
        state = state.copy(candidates = emptyList())
        val expected = state
        run(reloadOnFailure = false) { active, token -> expected.copy(error = null,
            candidates = api.search(active, expected.section, token, query, itemId)) }
    }

    fun change(
        action: String,
        values: Map<String, String> = emptyMap(),
        itemId: String = "",
        secrets: Map<String, String> = emptyMap(),
    ) {
        val current = state.page ?: return
        // Writes need a loaded writable page, write access mode and no pending reload.
        if (!current.writable || scope()?.accessMode != "write" || state.requiresReload) return
        run { active, token ->
            val changed = api.change(current, token, action, values, itemId, secrets)
            // A failed refresh keeps the secrets returned by the change, falls back to the
            // pre-change page and sets requiresReload, which blocks further changes.
            val refreshed = try { api.read(active, current.section, token) } catch (e: Exception) { null }
            DriveSettingsState(
                opened = true,
                section = current.section,
                page = refreshed ?: current,
                secrets = changed,
                requiresReload = refreshed == null,
                error = if (refreshed == null) {
                    "保存後の状態を取得できません。再読込してください。"
                } else null,
                notice = if (action == "totp_begin") {
                    "認証アプリへキーを登録し、6桁のコードで確認してください。"
                } else { "変更を保存しました。" },
            )
        }
    }

    fun clearSecrets() {
        state = state.copy(secrets = emptyMap())
    }

    /**
     * A null folder lists the root. With next set, the cursor and snapshotId are passed and the
     * new entries are appended, so 50 existing plus 50 fetched gives 100.
     */
    fun browseImages(folder: Entry? = null, next: Boolean = false) {
        val expected = state
        run { active, token ->
            val direct = expected.imageListing
            val page = if (folder == null) files.root(active, token) else files.list(
                active, folder.id, folder.path, token,
                if (next) expected.imageListing?.nextCursor else null,
                if (next) expected.imageListing?.snapshotId else null,
            )
            expected.copy(error = null, imageBytes = null, imageListing = if (next && direct != null) {
                page.copy(entries = direct.entries + page.entries)
            } else page)
        }
    }

    fun loadImage(file: Entry) {
        val expected = state
        run { active, token ->
            // プレビューは 20 MiB まで
            expected.copy(error = null, imageBytes = readPreviewBytes(
                files, active, file, token, 20_971_520L,
            ))
        }
    }

    /**
     * Only local state changes here, and no request is made.
     */
    fun clearImage() { state = state.copy(imageListing = null, imageBytes = null) }

    fun dismiss() {
        generation++
        job?.cancel(true)
        job = null
        context = null
        state = DriveSettingsState()
    }
    override fun close() { dismiss(); worker.shutdownNow() }
}
