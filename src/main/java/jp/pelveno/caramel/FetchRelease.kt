package jp.pelveno.caramel

/**
 * Waits for updates.check against this build's version code; null when no newer release exists.
 */
internal suspend fun MainActivity.fetchRelease(): AndroidRelease? = updates.check(BuildConfig.VERSION_CODE)
