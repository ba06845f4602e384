/*
 * Builds an install intent for a downloaded update only after every check passes; any failure
 * throws with a message. The file must sit directly in cache/updates under the release's name and
 * pass matchesAndroidUpdateFile. The archive must have this package's name, the release's version
 * name and code, a newer code than the installed app, and the same signing certificate
 * fingerprints. clearLegacyAndroidUpdate removes an older notification, its channel, saved
 * preferences and any pending installer session owned by this app.
 */
package jp.pelveno.caramel

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

fun androidUpdateIntent(
    context: Context,
    file: File,
    release: AndroidRelease,
): Intent {
    val updates = File(context.cacheDir, "updates")
    // Canonical paths resolve ".." and links, so a path such as updates/../x.apk fails this check.
    require(
        file.canonicalFile.parentFile == updates.canonicalFile &&
            file.name == release.file,
    ) { "更新ファイルの保存先が一致しません。" }
    require(matchesAndroidUpdateFile(file, release)) {
        "更新ファイルの照合に失敗しました。"
    }
    val flag =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    val installed = context.packageManager.getPackageInfo(context.packageName, flag)
    val next =
        checkNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flag)) {
            "更新APKを確認できません。"
        }
    // Strictly greater, so reinstalling the same code or a lower one is rejected; for example,
    // installed 41 with release 41 fails.
    require(
        next.packageName == context.packageName &&
            next.versionName == release.versionName &&
            next.versionCodeOf() == release.versionCode.toLong() &&
            next.versionCodeOf() > installed.versionCodeOf(),
    ) { "更新アプリの版が一致しません。" }
    val certificates = next.certificates()
    // An empty set is rejected so that two unreadable signature lists cannot match; set equality
    // ignores order.
    require(
        certificates.isNotEmpty() &&
            certificates == installed.certificates(),
    ) { "更新アプリの署名が一致しません。" }
    val uri =
        FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
    // The content URI and read grant let the package installer open a file in private cache.
    return Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

private fun PackageInfo.versionCodeOf(): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else {
        @Suppress("DEPRECATION")
        versionCode.toLong()
    }

// SHA-256 fingerprints of the signing certificates, as lowercase hex.
private fun PackageInfo.certificates(): Set<String> {
    val entries =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28, the current signers of the APK contents are used.
            signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            signatures
        } ?: return emptySet()
    return entries.map {
        // Each certificate gives 32 digest bytes, written as 64 lowercase hex characters.
        MessageDigest.getInstance("SHA-256")
            .digest(it.toByteArray())
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }.toSet()
}

fun clearLegacyAndroidUpdate(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.cancel(7301)
    manager.deleteNotificationChannel("caramel-update")
    val state = context.getSharedPreferences("caramel-update", Context.MODE_PRIVATE)
    // -1 means no session was saved.
    val session = state.getInt("session", -1)
    if (session >= 0) {
        // Failures such as an unknown session are ignored, and only a session whose installer is
        // this app is abandoned.
        runCatching {
            val installer = context.packageManager.packageInstaller
            if (installer.getSessionInfo(session)?.installerPackageName == context.packageName) {
                installer.abandonSession(session)
            }
        }
    }
    // The saved update state is cleared whether or not a session was found.
    state.edit().clear().apply()
}
