/*
 * Writes CSV text to a chosen Uri on the IO dispatcher and reports success or failure via the
 * controller, provided the owner paired with the text still matches.
 */
package jp.pelveno.caramel

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAuditCsv(
    controller: AuditController,
    data: Pair<AuditOwner, String>,
    context: Context,
    uri: Uri,
) {
    val message =
        withContext(Dispatchers.IO) {
            runCatching {
                // A mismatched owner fails the check, so the write is skipped and the failure
                // message results.
                check(controller.owns(data.first))
                context.contentResolver
                    .openOutputStream(uri, "wt")
                    .use { stream ->
                        checkNotNull(stream) { "保存先を開けませんでした。" }
                        stream.write(data.second.toByteArray(Charsets.UTF_8))
                    }
                "CSVを保存しました。"
            }.getOrElse { "CSVを保存できませんでした。もう一度お試しください。" }
        }
    // Report only while the same owner is still active.
    if (controller.owns(data.first)) {
        controller.notice(message)
    }
}
