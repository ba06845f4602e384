/*
 * Stands in for the device's document storage behind the system picker (OpenMultipleDocuments,
 * CreateDocument): a content provider over a folder of real files, answering the name and size
 * queries and the reads and writes the app makes through its ContentResolver.
 */
package jp.pelveno.caramel.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

class StubDocuments : ContentProvider() {
    companion object {
        const val AUTHORITY = "stub.documents"
        lateinit var folder: File

        fun install(root: File) {
            folder = File(root, "stub-documents").apply { deleteRecursively(); mkdirs() }
            Robolectric.setupContentProvider(StubDocuments::class.java, AUTHORITY)
        }

        fun put(name: String, bytes: ByteArray): Uri = uri(name).also { File(folder, name).writeBytes(bytes) }
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/${Uri.encode(name)}")
        fun read(name: String): ByteArray? = File(folder, name).takeIf { it.exists() }?.readBytes()
    }

    private fun file(uri: Uri) = File(folder, uri.lastPathSegment.orEmpty())

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, arguments: Array<out String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val file = file(uri)
        return MatrixCursor(columns).apply {
            if (file.exists()) addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
        }
    }

    override fun getType(uri: Uri) = StubContent.mime(file(uri).name)

    // "w" and "wt" replace the document's bytes, as the device's providers do.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri).apply { if (mode == "w" || 't' in mode) writeBytes(ByteArray(0)) }, ParcelFileDescriptor.parseMode(mode))

    // DocumentsContract.deleteDocument arrives here.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:deleteDocument") return null
        file(extras?.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java) ?: return null).delete()
        return Bundle()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, arguments: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<out String>?) = 0
}
