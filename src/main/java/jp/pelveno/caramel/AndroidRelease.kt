/*
 * Expected metadata of one update APK, checked by androidUpdateIntent.
 */
package jp.pelveno.caramel

data class AndroidRelease(
    val versionCode: Int,
    val versionName: String,
    val file: String,
    val byteLength: Long,
    val sha256: String,
)
