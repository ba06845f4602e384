/*
 * Uploads a list of content URIs into a drive folder one at a time, then reloads that folder's
 * listing and reports the outcome. For each URI it reads the display name and size from the
 * content resolver and copies the content to a cache file when the size is unknown. It then opens
 * an upload through api.beginUpload, streams the bytes with sendUploadContent and finishes with
 * api.commitUpload. The screen is updated only while epoch still equals generation. Cancellation
 * and other failures each report the completed count through ai.completeUi.
 */
package jp.pelveno.caramel

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun FileController.uploadFiles(
    epoch: Int,
    uris: List<Uri>,
    scope: DriveScope,
    parent: Entry,
    idToken: String
) {
    // Counts files whose commit returned, so a failure on the third of five files reports 2/5 in
    // every outcome branch.
    var completed = 0

    try {
        withContext(Dispatchers.IO) {
            // Files are handled in order, and an exception on any file stops the rest of the
            // batch.
            uris.forEachIndexed { index, uri ->
                currentCoroutineContext().ensureActive()

                var displayName = ""
                // -1 means unknown size, and it stays that way when the provider has no SIZE
                // column or returns null for it.
                var size = -1L

                resolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (nameIndex >= 0) {
                            // A null name becomes empty, and validFileName then judges it like any
                            // other name.
                            displayName = cursor.getString(nameIndex).orEmpty()
                        }
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                            size = cursor.getLong(sizeIndex)
                        }
                    }
                }

                // A rejected name aborts the whole batch through the generic exception handler
                // below.
                if (!validFileName(displayName)) throw IOException("invalid_filename")

                var temp: File? = null
                try {
                    // Size unknown: copy the content to a temp file first to learn its length.
                    if (size < 0L) {
                        temp = File.createTempFile(
                            "caramel-upload-",
                            ".part",
                            getApplication<Application>().cacheDir
                        )
                        resolver.openInputStream(uri)
                            ?.use { input ->
                                temp.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        // Checking for cancellation on each 64 KiB read lets a
                                        // large copy stop promptly, and the finally block then
                                        // deletes the partial file.
                                        currentCoroutineContext().ensureActive()
                                        val count = input.read(buffer)
                                        if (count < 0) break
                                        output.write(buffer, 0, count)
                                    }
                                }
                            } ?: throw IOException("read_failed")
                        // The size is the number of bytes copied, so three full buffers plus 100
                        // bytes gives 196708.
                        size = temp.length()
                    }

                    val (uploadUrl, replaceId) = api.beginUpload(
                        scope.context,
                        parent,
                        displayName,
                        size,
                        idToken
                    )
                    // The temp copy is read when it exists, so the bytes sent match the measured
                    // size; otherwise the URI is reopened. A null stream becomes read_failed.
                    val fileId = (temp?.inputStream() ?: resolver.openInputStream(uri))?.use { input ->
                        sendUploadContent(
                            input,
                            size,
                            replaceId,
                            uploadUrl,
                            { url, range, body -> api.uploadChunk(scope.context, url, range, body, idToken) }
                        ) {
                            ai.emitUi("ui_upload_prepare_file", mapOf("name" to displayName, "current" to index + 1, "total" to uris.size, "size" to size), generation == epoch)
                            uploadTicketProgress(epoch, index, uris, displayName, size, it)
                            // Checking after each progress report lets cancellation stop the
                            // transfer partway through a file.
                            currentCoroutineContext().ensureActive()
                        }
                    } ?: throw IOException("read_failed")
                    api.commitUpload(scope.context, parent, displayName, fileId, idToken)
                    completed += 1
                } finally {
                    // Runs on success, failure or cancellation, so no temp file is left in the
                    // cache.
                    temp?.delete()
                }
            }
        }

        val result = withContext(Dispatchers.IO) {
            api.list(scope.context, parent.id, parent.path, idToken)
        }

        // A stale epoch skips the screen update, the notice and the completion report.
        if (epoch == generation) {
            screen = screen.copy(
                listing = result,
                entries = result.entries,
                busy = false,
                progress = null
            )
            notice("${completed}件をアップロードしました。")
            ai.completeUi(
                "ui_upload_files",
                buildJsonObject {
                    put("completed", completed)
                    put("total", uris.size)
                    put("folder_id", parent.id)
                },
                true
            )
        }
    } catch (error: CancellationException) {
        ai.completeUi(
            "ui_upload_files",
            buildJsonObject {
                put("completed", completed)
                put("total", uris.size)
                put("cancelled", true)
            },
            false
        )
        throw error
    } catch (error: Exception) {
        // Files already committed stay on the server, which is why the message asks for a reload
        // before resending.
        fail(
            epoch,
            error,
            " ${completed}/${uris.size}件完了。再送の前に一覧を再読込みしてください。"
        )
        ai.completeUi(
            "ui_upload_files",
            buildJsonObject {
                put("completed", completed)
                put("total", uris.size)
                put("reason", explainFailure(error))
            },
            false
        )
    }
}
