/*
 * Reads up to limit bytes of an entry and wraps them in a preview state.
 */
package jp.pelveno.caramel

import jp.pelveno.caramel.preview.PreviewKind
import jp.pelveno.caramel.preview.decodePreviewText
import jp.pelveno.caramel.preview.previewDocument

internal suspend fun FileController.showPreviewResult(
    scope: DriveScope,
    entry: Entry,
    token: String,
    limit: Long,
    kind: PreviewKind,
): FilePreviewState {
    val bytes = readPreviewBytes(api, scope.context, entry, token, limit)
    // HTML and SVG are decoded to text and built into a document; every other kind keeps the raw
    // bytes.
    return if (kind == PreviewKind.HTML || kind == PreviewKind.SVG) {
        FilePreviewState(
            file = entry,
            document = previewDocument(decodePreviewText(bytes), kind),
        )
    } else {
        FilePreviewState(file = entry, bytes = bytes)
    }
}
