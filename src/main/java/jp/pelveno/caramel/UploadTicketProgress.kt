/*
 * Reports one-based file position, name and truncated percent, e.g. 512 of 2048 bytes shows 25%.
 */
package jp.pelveno.caramel

import android.net.Uri


internal suspend fun FileController.uploadTicketProgress(
    epoch: Int,
    index: Int,
    uris: List<Uri>,
    name: String,
    totalSize: Long,
    uploaded: Long
) {
    progress(
        epoch,
        "${index + 1}/${uris.size} · $name · ${100 * uploaded / totalSize}%"
    )
}
