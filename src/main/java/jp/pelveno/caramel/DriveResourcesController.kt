/*
 * Runs a trash screen's network work on one background thread. It publishes the outcome through a
 * Compose-observable state that is only replaced from public methods or main-looper posts.
 * Listing, paging and select-all go through run, while restore and delete batches go through
 * startBatch, which streams per-entry results and can be stopped or resumed. A generation counter
 * tags each operation, so a posted result is applied only if no later operation, dismissal,
 * sign-out or scope change came in between. dismiss, clear and close cancel pending work and reset
 * the state.
 */
package jp.pelveno.caramel

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * session and scope are lambdas, read again on each check, so a sign-out or scope switch during
 * background work is noticed by the next comparison.
 */
class DriveResourcesController(
    api: CaramelApi,
    private val session: () -> ManagementSession?,
    private val scope: () -> DriveScope?
) : AutoCloseable {
    private val api = DriveResourcesApi(api)
    /**
     * One thread means at most one submitted job runs at a time; as a daemon it does not keep the
     * process alive.
     */
    private val worker          = Executors.newSingleThreadExecutor {
        Thread(it, "caramel-resources").apply { isDaemon = true }
    }
    // Bumped on every operation so that results of superseded work are ignored.
    @Volatile private var generation = 0
    /**
     * Kept only so dismiss can cancel the running job with interruption.
     */
    private var job: Future<*>? = null
    /**
     * Written by stopBatch on the caller's thread and read on the worker through the batch's stop
     * callback, hence volatile; each new batch resets it.
     */
    @Volatile private var stopRequested              = false
    var state by mutableStateOf(DriveResourcesState())
        private set

    /**
     * Returns silently without a session, a scope, a scope context, or while busy. On failure the
     * result is the state seen before busy was set, plus an error and requiresReload. A result is
     * applied only if the generation and context still match; opened is taken from the live state
     * so a hide or open during loading is kept.
     */
    private fun run(block: (AccessContext, String) -> DriveResourcesState) {
        val active = session() ?: return
        val driveScope = scope() ?: return
        val context = driveScope.context ?: return
        if (state.busy) return
        val startedGeneration = ++generation
        val observedState = state
        state = observedState.copy(busy = true, error = null, notice = null)
        job = worker.submit {
            val result = try { block(context, active.idToken)
            } catch (error: Exception) {
                observedState.copy(
                    error = resourceError(error),
                    requiresReload = true
                ) }
            Handler(Looper.getMainLooper()).post {
                if (
                    startedGeneration == generation &&
                    session() != null &&
                    scope()?.context == context
                ) state = result.copy(opened = state.opened, busy = false)
            }
        }
    }

    /**
     * Storage failure is caught inside the block, so it sets storageError and never the general
     * error or requiresReload.
     */
    fun refreshStorage() = run { context, token ->
        try {
            state.copy(
                storage = api.storage(context, token),
                storageError = null
            )
        } catch (error: Exception) {
            state.copy(
                storage = null,
                storageError = "使用容量を取得できませんでした。"
            )
        }
    }

    /**
     * A fresh load starts only when idle with no batch results; otherwise the existing list or
     * batch outcome is shown again as it was.
     */
    fun open() {
        if (!state.busy && state.results.isEmpty()) {
            state = state.copy(
                opened = true, page = null, items = emptyList(),
                error = null, requiresReload = false
            )
            reload()
        } else {
            state = state.copy(opened = true)
        }
    }

    fun reload() = run { context, token ->
        val first = api.trash(context, token, null)
        // Loading the first page replaces all items and drops any selection.
        state.copy(page = first, items = first.items, requiresReload = false, selected = emptySet())
    }

    /**
     * Example: page one has snapshot S, total 120 and next token t2. The fetched page must keep S
     * and 120, must not return t2 again, and must not repeat a loaded id. Otherwise the
     * ContractError becomes an error with requiresReload, so only reload can continue.
     */
    fun more() {
        val currentPage = state.page ?: return
        val token = currentPage.next ?: return
        if (state.requiresReload) return
        run { context, authorization ->
            val page = api.trash(context, authorization, token)
            // The next page must continue the same snapshot without repeating loaded entries.
            if (
                page.snapshot != currentPage.snapshot || page.total != currentPage.total ||
                page.next == token ||
                page.items.any { loaded -> state.items.any { it.id == loaded.id } }
            ) throw ContractError()
            state.copy(page = page, items = state.items + page.items)
        }
    }

    fun toggle(entry: TrashEntry) {
        if (
            !state.busy && entry.canOperate &&
            entry in state.items
        ) state = state.copy(
            selected = if (entry.id in state.selected)
                state.selected - entry.id else state.selected + entry.id
        )
    }

    fun clearSelection() {
        if (!state.busy) state = state.copy(selected = emptySet())
    }

    fun selectAll() {
        // Predicts the generation run is about to assign, so progress posts stop once any later
        // operation bumps it.
        val selectionGeneration = generation + 1
        run { context, initial ->
            val (firstPage, all) = loadAllTrash(
                { p -> api.trash(context, initial, p) },
                {
                    // Throwing InterruptedException here ends the full load when the thread is
                    // interrupted or the scope context changes.
                    if (
                        !Thread.currentThread().isInterrupted &&
                        scope()?.context == context
                    ) {
                        // continue
                    } else {
                        throw InterruptedException()
                    }
                },
                { loaded, total ->
                    Handler(Looper.getMainLooper()).post {
                        if (generation == selectionGeneration && scope()?.context == context) {
                            state = state.copy(notice = "全件を読み込んでいます：${loaded} / ${total} 件")
                        }
                    }
                }
            )
            // Only operable entries are selected; with 50 loaded and 47 operable, 47 ids are
            // selected and the notice reports 47.
            state.copy(
                page = firstPage,
                items = all,
                selected = all.filter { it.canOperate }.map { it.id }.toSet(),
                notice = "操作可能な全 ${all.count { it.canOperate }} 件を選択しました。",
                requiresReload = false
            )
        }
    }

    fun change(entry: TrashEntry, action: String) {
        if (!state.busy && entry in state.items && entry.canOperate) {
            // Replaces the whole selection with this one entry before running the batch on it.
            state = state.copy(selected = setOf(entry.id))
            changeSelected(action)
        }
    }

    fun changeSelected(action: String) {
        startBatch(state.items.filter { it.id in state.selected && it.canOperate }, action)
    }

    /**
     * Retries only WAITING rows and passes the old results along, so completed and failed rows
     * stay in the list.
     */
    fun resumeBatch() {
        val action = state.batchAction ?: return
        startBatch(
            state.results.filter { it.status == TrashResultStatus.WAITING }.map { it.entry },
            action, state.results
        )
    }

    private fun startBatch(
        entries: List<TrashEntry>, action: String,
        previousResults: List<TrashResult> = emptyList()
    ) {
        // An empty entry list, an unknown action or a scope without write access starts nothing.
        if (state.busy || entries.isEmpty() || action !in setOf("restore", "delete") ||
            scope()?.accessMode != "write"
        ) return
        if (session() == null) return
        val context = scope()?.context ?: return
        val startedGeneration = ++generation
        stopRequested = false
        // A resumed batch keeps its previous rows; a new one starts with one fresh row per entry.
        state = state.copy(
            busy = true, error = null, notice = null, changing = true,
            results = previousResults.ifEmpty { entries.map { TrashResult(it) } },
            batchAction = action
        )

        // Aborts the batch once it is superseded, interrupted, signed out or moved to another scope.
        fun check() {
            if (
                startedGeneration != generation || Thread.currentThread().isInterrupted ||
                session() == null || scope()?.context != context
            ) {
                throw InterruptedException()
            }
        }

        job = worker.submit {
            var failure: String? = null
            try {
                runTrashBatch(
                    selected = entries,
                    action = action,
                    fresh = {
                        loadAllTrash(
                            { p ->
                                api.trash(
                                    context,
                                    session()?.idToken ?: throw InterruptedException(),
                                    p
                                )
                            },
                            ::check
                        ).second
                    },
                    change = { entry, operation ->
                        check()
                        api.change(
                            context,
                            session()?.idToken ?: throw InterruptedException(),
                            entry,
                            operation
                        )
                    },
                    check = ::check,
                    stop = { stopRequested },
                    emit = { results ->
                        Handler(Looper.getMainLooper()).post {
                            if (
                                startedGeneration == generation && session() != null &&
                                scope()?.context == context
                            ) {
                                // Example: previous rows A waiting and B complete; an update
                                // making A complete gives A and B complete. Both ids then leave
                                // items and selection. With no previous rows the emitted list is
                                // used as is.
                                val updatesById = results.associateBy { it.entry.id }
                                val mergedResults =
                                    previousResults.map { updatesById[it.entry.id] ?: it }.ifEmpty {
                                        results
                                    }
                                val completedIds = mergedResults
                                    .filter { it.status == TrashResultStatus.COMPLETE }
                                    .map { it.entry.id }
                                    .toSet()
                                state = state.copy(
                                    items = state.items.filterNot { it.id in completedIds },
                                    selected = state.selected - completedIds,
                                    results = mergedResults
                                )
                            }
                        }
                    }
                )
            } catch (error: Exception) {
                // A batch-level failure goes into error; per-entry statuses already emitted are
                // kept.
                failure = resourceError(error)
            }
            Handler(Looper.getMainLooper()).post {
                if (
                    startedGeneration == generation && session() != null &&
                    scope()?.context == context
                ) {
                    val results = state.results
                    // The page is cleared and requiresReload set, so more refuses until reload.
                    // The notice counts each status in the merged results.
                    state = state.copy(
                        busy = false, changing = false, requiresReload = true, error = failure,
                        page = null,
                        notice = "完了 ${results.count { it.status == TrashResultStatus.COMPLETE }} 件・" +
                                "失敗 ${results.count { it.status == TrashResultStatus.FAILED }} 件・" +
                                "要確認 ${results.count { it.status == TrashResultStatus.UNKNOWN }} 件・" +
                                "未処理 ${results.count { it.status == TrashResultStatus.WAITING }} 件"
                    )
                }
            }
        }
    }

    fun stopBatch() {
        // Only raises the flag; the batch sees it through its stop callback.
        stopRequested = true
        state = state.copy(notice = "実行中の項目を確認してから中断します。")
    }

    fun hide() {
        state = state.copy(opened = false)
    }

    fun dismiss() {
        // Bumping the generation makes every pending post from the cancelled job a no-op.
        ++generation
        job?.cancel(true)
        // batchAction survives, but with results emptied resumeBatch finds no WAITING rows and
        // starts nothing.
        state = state.copy(
            opened = false, busy = false, page = null, items = emptyList(),
            error = null, notice = null, selected = emptySet(), changing = false,
            results = emptyList()
        )
    }

    fun clear() {
        dismiss()
        // Also resets storage and every other field to defaults.
        state = DriveResourcesState()
    }

    override fun close() {
        clear()
        // The executor cannot accept work afterwards, so the controller must not be used after
        // close.
        worker.shutdownNow()
    }
}
