package com.tt.gameinstaller.helper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

/**
 * Queries on one document Uri; each call asks the provider again. Queries use the Bundle form of
 * ContentResolver.query, which document providers serve.
 */
object DocumentsContractApi19 {

    fun isDocumentUri(context: Context?, uri: Uri?): Boolean = DocumentsContract.isDocumentUri(context, uri)

    private fun <T> query(context: Context, uri: Uri, column: String, read: (android.database.Cursor) -> T): T? {
        return try {
            context.contentResolver.query(uri, arrayOf(column), null, null)?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) read(cursor) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun rawType(context: Context, uri: Uri): String? = query(context, uri, Document.COLUMN_MIME_TYPE) { it.getString(0) }

    private fun flags(context: Context, uri: Uri): Long = query(context, uri, Document.COLUMN_FLAGS) { it.getLong(0) } ?: 0L

    fun getName(context: Context, uri: Uri): String? = query(context, uri, Document.COLUMN_DISPLAY_NAME) { it.getString(0) }

    fun getType(context: Context, uri: Uri): String? = rawType(context, uri)?.takeUnless { it == Document.MIME_TYPE_DIR }

    fun isDirectory(context: Context, uri: Uri): Boolean = rawType(context, uri) == Document.MIME_TYPE_DIR

    fun isFile(context: Context, uri: Uri): Boolean =
        rawType(context, uri).let { !it.isNullOrEmpty() && it != Document.MIME_TYPE_DIR }

    fun isVirtual(context: Context, uri: Uri): Boolean =
        isDocumentUri(context, uri) && flags(context, uri) and Document.FLAG_VIRTUAL_DOCUMENT.toLong() != 0L

    fun lastModified(context: Context, uri: Uri): Long = query(context, uri, Document.COLUMN_LAST_MODIFIED) { it.getLong(0) } ?: 0L

    fun length(context: Context, uri: Uri): Long = query(context, uri, Document.COLUMN_SIZE) { it.getLong(0) } ?: 0L

    private fun granted(context: Context, uri: Uri, mode: Int): Boolean =
        context.checkCallingOrSelfUriPermission(uri, mode) == PackageManager.PERMISSION_GRANTED

    fun canRead(context: Context, uri: Uri): Boolean =
        granted(context, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) && !rawType(context, uri).isNullOrEmpty()

    /**
     * Writable when the provider lets the document be deleted or written, or a directory take new
     * documents.
     */
    fun canWrite(context: Context, uri: Uri): Boolean {
        if (!granted(context, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) return false
        val type = rawType(context, uri)
        if (type.isNullOrEmpty()) return false
        val flags = flags(context, uri)
        return flags and Document.FLAG_SUPPORTS_DELETE.toLong() != 0L ||
            (type == Document.MIME_TYPE_DIR && flags and Document.FLAG_DIR_SUPPORTS_CREATE.toLong() != 0L) ||
            (type != Document.MIME_TYPE_DIR && flags and Document.FLAG_SUPPORTS_WRITE.toLong() != 0L)
    }

    fun delete(context: Context, uri: Uri): Boolean {
        return try {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        } catch (e: Exception) {
            false
        }
    }

    fun exists(context: Context, uri: Uri): Boolean =
        query(context, uri, Document.COLUMN_DOCUMENT_ID) { true } ?: false
}
