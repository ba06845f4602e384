/*
 * Completes sign-in by running the mobile login on the IO dispatcher, then, unless a newer sign-in
 * generation has begun, installs the token, management session and profile; non-cancellation
 * failures go to signInFailed.
 */
package jp.pelveno.caramel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileController.signedInFinish(
    epoch: Int,
    challenge: Challenge,
    idToken: String
) {
    try {
        val (profile, login) = withContext(Dispatchers.IO) {
            mobileLoginWork(challenge, idToken)
        }
        // A stale epoch drops the result silently even though mobileLoginWork has already saved
        // the login.
        if (epoch != generation) return
        invitations.dismiss()
        userRoles.dismiss()
        token = login.token
        managementSession = ManagementSession(login.token)
        screen = screen.copy(profile = profile, busy = false)
        // A single scope is selected right away.
        if (profile.scopes.size == 1) selectScope(profile.scopes.single())
        // Re-arm notifications only when the stored preference is on.
        if (notifications.options().enabled) {
            configureNotifications(notifications.options())
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        signInFailed(e)
    }
}
