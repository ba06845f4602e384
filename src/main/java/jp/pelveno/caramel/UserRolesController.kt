/*
 * Runs an admin dialog that lists users, lets the admin pick one, and then either changes that
 * user's role or deletes, disables or enables the account. UI calls update an observable Compose
 * state in steps: open, then select plus choose or prepareLifecycle, then confirm, then save, with
 * back undoing the confirm step. Reload and save do their network work on one background thread
 * and post the new state back to the main looper. An epoch counter, raised by each run and by
 * dismiss, marks older results as stale so they are dropped.
 */
package jp.pelveno.caramel

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.Future

class UserRolesController(
    private val api: CaramelApi,
    private val session: () -> ManagementSession?,
    private val profile: () -> Profile?,
    private val acceptProfile: (Profile) -> Unit,
    private val onUnavailable: () -> Unit = {},
) : AutoCloseable {
    private val roles = UserRolesApi(api)
    // A single thread runs requests one at a time in the order they were submitted, and as a
    // daemon it does not keep the process alive.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "caramel-user-roles").apply { isDaemon = true }
    }
    private val main = Handler(Looper.getMainLooper())
    // Copied into each run and checked again in the posted callback, so a result applies only if
    // no later run or dismiss has happened since.
    private var epoch = 0L
    private var job: Future<*>? = null

    var state by mutableStateOf(UserRolesState())
        private set

    fun open() {
        // Only an admin can open the dialog, and not while a request is in flight; dismiss clears
        // any earlier run before the fresh state loads.
        if (profile()?.role != "admin" || state.busy) return
        dismiss()
        state = UserRolesState(opened = true)
        reload()
    }

    fun select(user: RoleUser) {
        // Users not in the loaded list are ignored. The pending role is reset to the user's
        // current role, so confirm stays a no-op until a different role is chosen.
        if (!state.busy && user in state.items) {
            state = state.copy(
                selected = user,
                role = user.role,
                confirm = false,
                message = null,
                action = null,
            )
        }
    }

    fun choose(role: String) {
        // Any string other than "user" or "admin" is ignored.
        if (!state.busy && role in setOf("user", "admin")) {
            state = state.copy(role = role, confirm = false, message = null, action = null)
        }
    }

    fun confirm() {
        // For example, with an admin selected and role still "admin", nothing happens.
        if (!state.busy && state.selected != null &&
            state.role != state.selected?.role) {
            state = state.copy(confirm = true, action = null)
        }
    }

    fun back() {
        if (!state.busy) state = state.copy(confirm = false, action = null)
    }

    fun prepareLifecycle(action: String) {
        val target = state.selected ?: return
        // A user without lifecycleVersion gets no actions. Because && binds tighter than ||,
        // delete is always allowed, disable needs status "registered" and enable needs "disabled",
        // so "enable" on a registered user does nothing.
        if (state.busy || target.lifecycleVersion == null) return
        val allowed = action == "delete" ||
            action == "disable" && target.status == "registered" ||
            action == "enable" && target.status == "disabled"
        if (allowed) state = state.copy(confirm = true, message = null, action = action)
    }

    fun reload() = run(false)

    fun save() {
        // Save needs the confirm step, a selection still in the list, and either a lifecycle
        // action or a role that differs from the user's current role.
        if (!state.confirm || state.selected == null || state.selected !in state.items ||
            (state.action == null && state.role == state.selected?.role)) return
        run(true)
    }

    private fun run(change: Boolean) {
        // Returns silently when there is no session or profile, the profile is not an admin or has
        // no account id, the dialog is closed, or a request is already running.
        val auth = session() ?: return
        val signedIn = profile() ?: return
        if (signedIn.role != "admin") return
        val signedInAccount = signedIn.accountId ?: return
        if (!state.opened || state.busy) return

        val current = ++epoch
        // The worker reads only this snapshot, so edits the UI makes while the request runs do not
        // reach it.
        val snapshot = state
        state = state.copy(busy = true, message = null)
        job = worker.submit {
            var loaded: Profile? = null
            var unavailable = false
            var saved = false
            val next = try {
                val action = snapshot.action
                if (change) {
                    val target = requireNotNull(snapshot.selected)
                    val changed = if (action == null) roles.change(target, snapshot.role, auth.idToken)
                    else roles.lifecycle(target, action, auth.idToken)
                    // A false result is thrown so that the catch block below builds the error
                    // message.
                    if (!changed) throw ContractError()
                    saved = true
                    // Disabling or deleting one's own account ends access to this dialog.
                    unavailable = setOf("disable", "delete").contains(action) &&
                        target.accountId == signedInAccount
                    if (!unavailable) {
                        // Reloads the admin's own profile after a change, since the change may
                        // have altered their own role; a different account is treated as
                        // auth_required.
                        loaded = api.me(auth.idToken)
                        if (loaded?.accountId != signedInAccount) throw ApiFailure("auth_required")
                    }
                }
                if (unavailable || loaded?.role == "user") {
                    UserRolesState()
                } else {
                    val result = roles.list(auth.idToken)
                    // After a delete nothing is selected. Otherwise the same targetId stays
                    // selected, or the first user if that id is gone, or nothing in an empty list,
                    // which makes role the empty string.
                    val selected = if (action == "delete") null else result.first.firstOrNull {
                        it.targetId == snapshot.selected?.targetId
                    } ?: result.first.firstOrNull()
                    val success = if (change && action != null) {
                        "${snapshot.selected?.email}：${userLifecycleLabel(action)}しました。"
                    } else if (change) {
                        "役割を「${roleLabel(snapshot.role)}」に変更しました。"
                    } else null
                    snapshot.copy(
                        items = result.first,
                        selected = selected,
                        role = selected?.role.orEmpty(),
                        confirm = false,
                        truncated = result.second,
                        message = success,
                        action = null,
                    )
                }
            } catch (error: Exception) {
                // On an auth or access error, checks the admin's own profile again. If that check
                // also fails with one of those codes, the dialog is marked unavailable.
                if (error is ApiFailure && error.code in setOf("auth_required", "access_denied")) {
                    try {
                        loaded = api.me(auth.idToken)
                        if (loaded?.accountId != signedInAccount) {
                            throw ApiFailure("auth_required")
                        }
                    } catch (profileError: Exception) {
                        if (profileError is ApiFailure && profileError.code in setOf("auth_required", "access_denied")) {
                            unavailable = true
                        }
                    }
                }
                // A demotion to user, or an unavailable dialog, resets the state. Otherwise a
                // failed lifecycle action is shown as an unknown result, and a role change that
                // saved but failed later (saved is true) is reported as saved.
                if (unavailable || loaded?.role == "user") UserRolesState()
                else snapshot.copy(
                    confirm = false,
                    message = when ((error as? ApiFailure)?.code) {
                        "last_admin" -> "最後の管理者は停止・削除や役割の変更ができません。先に別の人を管理者にしてください。"
                        "role_changed" -> "登録内容が変わりました。一覧を更新して、役割を確認してください。"
                        "user_changed" -> "登録内容が変わりました。一覧を更新して確認してください。"
                        else -> if (snapshot.action != null) "結果を確認できません。一覧を更新して確認してください。"
                        else if (saved) "変更を保存しました。一覧を更新して役割を確認してください。"
                        else explainFailure(error)
                    },
                    action = null,
                )
            }
            val resolvedLoaded = loaded
            val failedStatus = unavailable
            main.post {
                // Ignore results from a superseded run or a changed sign-in.
                if (current == epoch && session() === auth && profile()?.accountId == signedInAccount) {
                    state = next.copy(busy = false)
                    // onUnavailable takes priority; acceptProfile runs only when the profile was
                    // fetched again in this run.
                    when {
                        failedStatus -> onUnavailable()
                        resolvedLoaded != null -> acceptProfile(resolvedLoaded)
                    }
                }
            }
        }
    }

    fun dismiss() {
        // Raising the epoch makes any callback already posted ignore its result; cancel(true) also
        // interrupts a running request.
        ++epoch
        job?.cancel(true)
        job = null
        state = UserRolesState()
    }

    override fun close() {
        dismiss()
        // Once the executor is shut down it rejects new submissions, so this controller cannot run
        // again after close.
        worker.shutdownNow()
    }
}
