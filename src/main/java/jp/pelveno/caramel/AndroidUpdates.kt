/*
 * Checks a remote JSON manifest for a newer Android release and downloads its APK into the app
 * cache, verifying the APK's exact size and SHA-256. check fetches latest.json through connect,
 * caps the body at 64 KiB, validates it with parseAndroidRelease and returns the release only if
 * it is newer than the caller's version. download takes that release and reuses a cached copy that
 * already verifies via matchesAndroidUpdateFile. Otherwise it streams the APK while hashing,
 * deletes it on any failure, and on success removes other cached Caramel APKs. Failures surface as
 * IOException carrying short codes.
 */
package jp.pelveno.caramel

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

internal class AndroidUpdates {
    private fun connect(file: String): HttpURLConnection {
        // The file name is appended to the configured base as is, with no separator added.
        val connection = URL(UPDATE_BASE + file).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        // Redirects are not followed, so a 3xx answer fails the callers' exact 200 check with
        // update_http.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty(
            "Accept",
            if (file == "latest.json") "application/json" else "application/vnd.android.package-archive",
        )
        connection.setRequestProperty("Cache-Control", "no-cache")
        return connection
    }

    fun check(currentVersionCode: Int): AndroidRelease? {
        val connection = connect("latest.json")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("update_http")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4_096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The limit is checked before writing, so the buffer never passes 64 KiB: 62
                    // KiB held plus a 4 KiB read (66 KiB) throws.
                    if (output.size() + count > MAX_MANIFEST_BYTES) throw IOException("update_too_large")
                    output.write(buffer, 0, count)
                }
            }
            val release = parseAndroidRelease(output.toString(Charsets.UTF_8.name()))
            // Same or older releases give null: with current 5 and manifest 5, nothing is
            // returned.
            return release.takeIf { it.versionCode > currentVersionCode }
        } finally {
            connection.disconnect()
        }
    }

    fun download(context: Context, release: AndroidRelease): File {
        val folder = File(context.cacheDir, "updates")
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("update_storage")
        // parseAndroidRelease only accepts names of the form Caramel-x.y.z.apk, so this stays a
        // plain file inside the folder.
        val target = File(folder, release.file)
        // An existing file with the expected size and hash is reused as is.
        if (matchesAndroidUpdateFile(target, release)) return target
        // A stale or partial file is removed before the new one is streamed in.
        target.delete()
        val connection = connect(release.file)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("update_http")
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        written += count
                        // Throws before writing the extra chunk, so the file never holds more than
                        // byteLength bytes.
                        if (written > release.byteLength) throw IOException("update_length")
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                    }
                }
            }
            // Lowercase hex, two digits per byte, the same form parseAndroidRelease requires for
            // sha256.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            // An exact length match also rejects a stream that ended early.
            if (written != release.byteLength || actualHash != release.sha256) throw IOException("update_hash")
            // This runs only after verification, and it deletes only other files named like a
            // release APK; a null listing deletes nothing.
            folder.listFiles()
                ?.filter { it != target && it.name.matches(Regex("""Caramel-[0-9]+\.[0-9]+\.[0-9]+\.apk""")) }
                ?.forEach { it.delete() }
        } catch (exception: Exception) {
            // Any failure, including a hash mismatch, removes the partial file before rethrowing.
            target.delete()
            throw exception
        } finally {
            connection.disconnect()
        }
        return target
    }
}

private val UPDATE_BASE = BuildConfig.UPDATE_BASE

private const val MAX_MANIFEST_BYTES = 64 * 1_024

private const val MAX_APK_BYTES = 200L * 1_024L * 1_024L

internal fun parseAndroidRelease(body: String): AndroidRelease {
    val json = JSONObject(body)
    // The key set must match exactly, so a missing or extra key is rejected.
    if (json.keys().asSequence().toSet() != setOf(
            "schemaVersion", "appId", "platform", "packageName", "versionCode", "versionName", "file", "byteLength", "sha256",
        ) ||
        json.getInt("schemaVersion") != 1 || json.getString("appId") != "Caramel" ||
        json.getString("platform") != "android" || json.getString("packageName") != "jp.pelveno.caramel"
    ) {
        throw IOException("invalid_update")
    }
    val versionCode = json.getInt("versionCode")
    val version = json.getString("versionName")
    val file = json.getString("file")
    val byteLength = json.getLong("byteLength")
    val sha256 = json.getString("sha256")
    if (versionCode < 1 || !version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+""")) ||
        file != "Caramel-$version.apk" || byteLength !in 1..MAX_APK_BYTES ||
        !sha256.matches(Regex("[a-f0-9]{64}"))
    ) {
        throw IOException("invalid_update")
    }
    return AndroidRelease(versionCode, version, file, byteLength, sha256)
}

/**
 * Any exception while reading gives false; the return inside leaves this function, since
 * runCatching is inline.
 */
internal fun matchesAndroidUpdateFile(file: File, release: AndroidRelease): Boolean = runCatching {
    // A length mismatch returns early without hashing the file.
    if (!file.isFile || file.length() != release.byteLength) return false
    file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            digest.update(buffer, 0, count)
        }
        digest.digest().joinToString("") { "%02x".format(it) } == release.sha256
    }
}.getOrDefault(false)
