/*
 * Writes a file to a chosen document on the IO dispatcher, then reports the outcome both as a
 * notice and as a ui_save_file completion to ai. On cancellation or failure it removes the partly
 * written document.
 */
package jp.pelveno.caramel

import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun FileController.save(
    epoch: Int,
    file: Entry,
    uri: Uri,
    scope: DriveScope,
    token: String,
) {
    try {
        withContext(Dispatchers.IO) { saveDownload(file, scope, token, uri, epoch) }
        // Only the current generation updates the screen; ai is told either way.
        if (epoch == generation) {
            screen = screen.copy(busy = false, progress = null)
            notice("「${file.name}」を端末に保存しました。")
            ai.completeUi(
                "ui_save_file",
                buildJsonObject {
                    put("completed", true)
                    put("file_id", file.id)
                    put("bytes", file.size)
                },
                true,
            )
        }
    } catch (error: CancellationException) {
        // Cleanup runs before rethrowing, because the rethrow ends this call.
        removeUnfinishedDocument(uri)
        ai.completeUi("ui_save_file", buildJsonObject { put("cancelled", true) }, false)
        throw error
    } catch (error: Exception) {
        // The cleanup result decides whether fail gets an empty suffix or a warning about a
        // leftover file.
        val cleaned = removeUnfinishedDocument(uri)
        fail(
            epoch,
            error,
            if (cleaned) "" else " 保存先に未完成のファイルが残っている可能性があります。",
        )
        ai.completeUi(
            "ui_save_file",
            buildJsonObject {
                put("completed", false)
                put("reason", explainFailure(error))
            },
            false,
        )
    }
}
