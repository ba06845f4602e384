/*
 * Restores a saved sign-in off the main thread and applies it to the token, management session and
 * profile, or reports why it failed. Comparing epoch with generation drops results that arrive
 * after a newer operation has started.
 */
package jp.pelveno.caramel

import java.util.concurrent.CancellationException
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// region Sign-in
internal suspend fun FileController.restoreLogin(epoch: Int) {
    // The failure is kept so recovery runs after the try, outside its catch blocks.
    var restoreFailure: Exception? = null
    try {
        val restored = withContext(Dispatchers.IO) { restoreSavedLogin() }
        if (epoch != generation) return
        screen = screen.copy(busy = false, progress = null)
        restored?.let { (session, profile) ->
            token = session.token
            managementSession = ManagementSession(session.token)
            screen = screen.copy(profile = profile)
            // A profile with exactly one scope selects it right away.
            if (profile.scopes.size == 1) selectScope(profile.scopes.single())
            if (notifications.options().enabled) {
                configureNotifications(notifications.options())
            }
        }
        return
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure notice.
        throw error
    } catch (error: Exception) {
        restoreFailure = error
    }
    val error = restoreFailure ?: return
    if (epoch != generation) return
    // auth_required or access_denied means the server rejected the stored login, so it is logged
    // out and no retry is offered.
    val expired = error is ApiFailure && error.code in setOf("auth_required", "access_denied")
    if (expired) withContext(Dispatchers.IO) { logoutStoredLogin() }
    // Only transient failures offer a retry; rejected or unreadable stored logins need a fresh sign-in.
    val retry = !expired && error !is AEADBadTagException &&
            error !is IllegalArgumentException
    screen = screen.copy(busy = false, progress = null, restoreAvailable = retry)
    notice(
        if (retry) {
            "ログインを確認できませんでした。接続を確認して「ログインを再開」を押してください。"
        } else {
            "ログインを確認できませんでした。Googleでログインしてください。"
        },
        error = true,
    )
}
