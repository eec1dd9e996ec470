/*
 * Gives one abstract file API over plain java.io.File paths, single document URIs and
 * document-tree URIs. The companion factories pick the concrete subclass, and each handle they
 * create has no parent. Subclasses implement every operation except findFile, which is built on
 * listFiles.
 */
package com.tt.gameinstaller.bean

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.tt.gameinstaller.helper.DocumentsContractApi19
import java.io.File

/**
 * parentFile is null for handles made by the companion factories.
 */
abstract class DocumentFile(val parentFile: DocumentFile?) {
    abstract fun createFile(mimeType: String?, displayName: String): DocumentFile?
    abstract fun createDirectory(displayName: String): DocumentFile?
    abstract val uri: Uri
    abstract val name: String?
    abstract val type: String?
    abstract val isDirectory: Boolean
    abstract val isFile: Boolean
    abstract val isVirtual: Boolean
    abstract fun lastModified(): Long
    abstract fun length(): Long
    abstract fun canRead(): Boolean
    abstract fun canWrite(): Boolean
    abstract fun delete(): Boolean
    abstract fun exists(): Boolean
    abstract fun listFiles(): Array<DocumentFile?>
    abstract fun renameTo(displayName: String): Boolean

    /**
     * Scans listFiles for an exact, case-sensitive name match and returns the first hit, or null
     * if there is none. Null entries are skipped, because their name is null and never equals
     * displayName.
     */
    fun findFile(displayName: String): DocumentFile? {
        val files = listFiles()
        for (file in files) {
            if (displayName == file?.name) {
                return file
            }
        }
        return null
    }

    companion object {
        const val TAG = "DocumentFile"

        fun fromFile(file: File): DocumentFile {
            return RawDocumentFile(null, file)
        }

        fun fromSingleUri(context: Context, singleUri: Uri): DocumentFile {
            return SingleDocumentFile(null, context, singleUri)
        }

        @JvmStatic
        fun fromTreeUri(context: Context, treeUri: Uri?): DocumentFile {
            // Turns the tree URI into the URI of the tree's root document, so the handle addresses
            // a document rather than the tree grant itself.
            val documentId = DocumentsContract.getTreeDocumentId(treeUri)
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
            return TreeDocumentFile(null, context, documentUri)
        }

        fun isDocumentUri(context: Context?, uri: Uri?): Boolean {
            return DocumentsContractApi19.isDocumentUri(context, uri)
        }
    }
}
