/*
 * Returns the active saved login with its verified profile, or null if none exists or it has
 * expired.
 */
package jp.pelveno.caramel

internal fun FileController.restoreSavedLogin(): Pair<SavedLogin, Profile>? {
    flushLoginRevocations()
    val saved = loginStore.read().active ?: return null
    // expiresAt is in epoch seconds, and reaching it counts as expired.
    if (saved.expiresAt <= System.currentTimeMillis() / 1_000L) {
        loginStore.logout()
        return null
    }
    val profile = api.me(saved.token)
    if (profile.accountId != saved.accountId) throw ApiFailure("auth_required")
    return saved to profile
}
