/*
 * Drives the admin invitation form: each network call runs one at a time on a daemon background
 * thread, and its result is posted back to the main looper as Compose state. open resets
 * everything and loads connections, update and next edit the draft, and submit and resend send
 * requests through run. run marks the state busy and tags the call with a generation number.
 * dismiss raises that number, so a result that arrives later, or after the session or admin
 * profile has changed, is dropped.
 */
package jp.pelveno.caramel

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Lifecycle owner for invitation state. */
class InvitationController(
    api: CaramelApi,
    private val session: () -> ManagementSession?,
    private val profile: () -> Profile?,
) : AutoCloseable {
    private val api = InvitationApi(api)
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "caramel-invitations").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * Raised by dismiss and by each run; a posted result is kept only if its token still equals
     * this value.
     */
    private var generation = 0L
    private var job: Future<*>? = null
    var state by mutableStateOf(InvitationState())
        private set

    fun open() {
        // Only an admin may open the form, and not while a call is busy; dismiss first cancels any
        // call in flight.
        profile()?.takeIf { it.role == "admin" && !state.busy }?.let {
            dismiss(); state = InvitationState(opened = true)
            run { token, current -> current.copy(connections = api.connections(token)) }
        }
    }

    fun update(draft: InvitationDraft) {
        if (!state.busy && state.invitation == null) state = state.copy(draft = draft, message = null)
    }

    fun submit() {
        if (state.draft.canSubmit(state.connections) && state.invitation == null) {
            run { token, current -> current.copy(invitation = api.invite(current.draft, current.connections, token)) }
        }
    }

    fun resend() {
        val invitation = state.invitation ?: return
        run { token, current -> current.copy(invitation = api.resend(invitation.invitationId, token)) }
    }

    fun next() {
        if (!state.busy) state = state.copy(draft = InvitationDraft(), invitation = null, message = null)
    }

    fun dismiss() {
        // Raising generation before cancelling means a result already queued on the main looper no
        // longer matches and is ignored.
        generation++; job?.cancel(true); job = null; state = InvitationState()
    }

    private fun run(block: (String, InvitationState) -> InvitationState) {
        val currentSession = session() ?: return
        val accountId = profile()?.takeIf { it.role == "admin" }?.accountId ?: return
        if (!state.opened || state.busy) return
        val token = ++generation
        // On failure the snapshot is kept with a message added, so the draft and connections
        // survive an error.
        val snapshot = state
        state = state.copy(busy = true, message = null)
        job = worker.submit {
            val next = try { block(currentSession.idToken, snapshot) } catch (exception: Exception) {
                // Codes other than these, and exceptions that are not ApiFailure, get the generic
                // message.
                snapshot.copy(message = when ((exception as? ApiFailure)?.code.orEmpty()) {
                    "access_denied" -> "登録する権限がありません。管理者のアカウントを確認してください。"
                    "auth_required" -> "ログインし直してから登録してください。"
                    "unsupported" -> "現在は書込み権限を設定できません。閲覧のみを選んでください。"
                    "connect_required" -> "このXdrive IDの接続準備が完了していません。登録は作成していません。"
                    "invitation_role_mismatch" -> "このメールアドレスは、別の役割で案内中です。登録内容を確認してください。"
                    "already_registered" -> "このメールアドレスは登録済みです。"
                    "invitation_exists" -> "このメールアドレスは案内中です。再送するときは登録内容を確認してください。"
                    else -> "操作を完了できませんでした。登録結果を確認してから、もう一度お試しください。"
                })
            }
            main.post {
                if (token == generation && session() === currentSession &&
                    profile()?.accountId == accountId && profile()?.role == "admin") state = next.copy(busy = false)
            }
        }
    }

    override fun close() { dismiss(); worker.shutdownNow() }
}
