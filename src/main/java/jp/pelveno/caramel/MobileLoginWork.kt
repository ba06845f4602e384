package jp.pelveno.caramel

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun FileController.mobileLoginWork(
    challenge: Challenge,
    idToken: String
): Pair<Profile, SavedLogin> {
    // Pending login revocations are flushed before a new login is requested.
    flushLoginRevocations()

    val signedIn = api.mobileLogin(challenge.id, idToken)
    val finalLogin = signedIn.second
    // Persist the login only while the coroutine is still active.
    coroutineContext.ensureActive()
    loginStore.save(finalLogin)
    return signedIn
}
