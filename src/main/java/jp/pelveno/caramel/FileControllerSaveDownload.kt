/*
 * Connects saveVerifiedDownload to this file's content fetch, the target document and progress
 * updates, using the app cache directory.
 */
package jp.pelveno.caramel

import android.app.Application
import android.net.Uri
import java.io.IOException

/**
 * Progress shows a percentage while fetching, such as 250 of 1000 bytes giving 25%, and a saving
 * message once file.size bytes have arrived, so a zero-size file never reaches the division.
 */
internal suspend fun FileController.saveDownload(
    file: Entry,
    scope: DriveScope,
    token: String,
    uri: Uri,
    epoch: Int,
) = saveVerifiedDownload(
    cacheDirectory = getApplication<Application>().cacheDir,
    size = file.size,
    content = { offset, expectedSize ->
        api.content(scope.context, file, offset, expectedSize, token)
    },
    openOutput = { resolver.openOutputStream(uri, "w") ?: throw IOException("save_failed") },
    progress = { downloadedBytes ->
        progress(
            epoch,
            if (downloadedBytes == file.size) {
                "端末へ保存中…"
            } else {
                "取得中 ${(downloadedBytes * 100L / file.size)}%"
            },
        )
    },
)
