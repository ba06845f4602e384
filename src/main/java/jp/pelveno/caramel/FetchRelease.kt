package jp.pelveno.caramel

/**
 * Waits for updates.check; the argument 29 is fixed here and not chosen by callers.
 */
internal suspend fun MainActivity.fetchRelease(): AndroidRelease = updates.check(29)
