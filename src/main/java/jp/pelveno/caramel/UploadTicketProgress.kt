package jp.pelveno.caramel

import android.net.Uri

import kotlin.jvm.internal.Ref

internal suspend fun FileController.uploadTicketProgress(
    epoch: Int,
    index: Int,
    uris: List<Uri>,
    name: Ref.ObjectRef<String>,
    totalSize: Ref.LongRef,
    uploaded: Long
) {
    // Integer percent: 150 of 600 bytes gives 25%. A zero total throws.
    progress(
        epoch,
        "${index + 1}/${uris.size} · ${name.element} · ${100 * uploaded / totalSize.element}%"
    )
}
