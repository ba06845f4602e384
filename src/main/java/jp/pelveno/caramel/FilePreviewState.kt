/*
 * Holds one entry's preview state, where every payload field defaults to null.
 */
package jp.pelveno.caramel

import jp.pelveno.caramel.preview.PreviewMediaReader

data class FilePreviewState(
    val file: Entry,
    val bytes: ByteArray? = null,
    val error: String? = null,
    val document: String? = null,
    val media: PreviewMediaReader? = null,
)
