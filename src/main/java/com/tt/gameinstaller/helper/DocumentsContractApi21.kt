package com.tt.gameinstaller.helper

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

/**
 * Tree operations on a document Uri of a granted tree; each returns null (or an empty listing)
 * when the provider refuses.
 */
object DocumentsContractApi21 {
    private const val TAG = "DocumentsContractApi21"

    fun createFile(context: Context, self: Uri, mimeType: String?, displayName: String): Uri? {
        return try {
            DocumentsContract.createDocument(context.contentResolver, self, mimeType ?: "application/octet-stream", displayName)
        } catch (e: Exception) {
            Log.w(TAG, "createFile $displayName failed: ${e.message}")
            null
        }
    }

    fun createDirectory(context: Context, self: Uri, displayName: String): Uri? {
        return createFile(context, self, DocumentsContract.Document.MIME_TYPE_DIR, displayName)
    }

    fun listFiles(context: Context, self: Uri): Array<Uri> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(self, DocumentsContract.getDocumentId(self))
        val results = ArrayList<Uri>()
        try {
            context.contentResolver.query(childrenUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID), null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    results.add(DocumentsContract.buildDocumentUriUsingTree(self, cursor.getString(0)))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "listFiles failed: ${e.message}")
        }
        return results.toTypedArray()
    }

    fun renameTo(context: Context, self: Uri, displayName: String): Uri? {
        return try {
            DocumentsContract.renameDocument(context.contentResolver, self, displayName)
        } catch (e: Exception) {
            Log.w(TAG, "renameTo $displayName failed: ${e.message}")
            null
        }
    }
}
