/*
 * Suspends while updates.download fetches the given release into a File for this activity.
 */
package jp.pelveno.caramel

import java.io.File

internal suspend fun MainActivity.downloadUpdate(release: AndroidRelease): File =
    updates.download(this, release)
