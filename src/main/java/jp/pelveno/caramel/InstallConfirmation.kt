/*
 * Suspends to build the install Intent for a downloaded update file through androidUpdateIntent.
 */
package jp.pelveno.caramel

import android.content.Intent

import java.io.File

internal suspend fun MainActivity.installConfirmation(
    file: File,
    release: AndroidRelease,
): Intent = androidUpdateIntent(this, file, release)
