/*
 * Represents a document inside a tree-style content Uri. Reads such as name, type, size,
 * permissions, delete and exists go through DocumentsContractApi19, while creating children,
 * listing and renaming go through DocumentsContractApi21. Each call passes the stored context and
 * the current uri. Children that are created or listed become new instances with this object as
 * their parent. The uri can change, since a rename replaces it.
 */
package com.tt.gameinstaller.bean

import android.content.Context
import android.net.Uri
import com.tt.gameinstaller.helper.DocumentsContractApi19
import com.tt.gameinstaller.helper.DocumentsContractApi21

class TreeDocumentFile(parent: DocumentFile?, private val mContext: Context, override var uri: Uri) :
    DocumentFile(parent) {

    /**
     * The helper returns the new document's Uri or null on failure; a success is wrapped with this
     * as parent and the same context.
     */
    override fun createFile(mimeType: String?, displayName: String): DocumentFile? {
        val result = DocumentsContractApi21.createFile(mContext, uri, mimeType, displayName)
        return if (result != null) TreeDocumentFile(this, mContext, result) else null
    }

    override fun createDirectory(displayName: String): DocumentFile? {
        val result = DocumentsContractApi21.createDirectory(mContext, uri, displayName)
        return if (result != null) TreeDocumentFile(this, mContext, result) else null
    }

    override val name: String
        get() {
        // The !! throws a NullPointerException if the helper yields no name.
        return DocumentsContractApi19.getName(mContext, uri)!!
    }

    override val type: String?
        get() = DocumentsContractApi19.getType(mContext, uri)

    override val isDirectory: Boolean
        get() = DocumentsContractApi19.isDirectory(mContext, uri)

    override val isFile: Boolean
        get() = DocumentsContractApi19.isFile(mContext, uri)

    override val isVirtual: Boolean
        get() = DocumentsContractApi19.isVirtual(mContext, uri)

    override fun lastModified(): Long {
        return DocumentsContractApi19.lastModified(mContext, uri)
    }

    override fun length(): Long {
        return DocumentsContractApi19.length(mContext, uri)
    }

    override fun canRead(): Boolean {
        return DocumentsContractApi19.canRead(mContext, uri)
    }

    override fun canWrite(): Boolean {
        return DocumentsContractApi19.canWrite(mContext, uri)
    }

    override fun delete(): Boolean {
        return DocumentsContractApi19.delete(mContext, uri)
    }

    override fun exists(): Boolean {
        return DocumentsContractApi19.exists(mContext, uri)
    }

    override fun listFiles(): Array<DocumentFile?> {
        val result = DocumentsContractApi21.listFiles(mContext, uri)
        // Each child Uri becomes its own TreeDocumentFile parented to this; an empty result gives
        // an empty array.
        return Array<DocumentFile?>(result.size) { i ->
            TreeDocumentFile(this, mContext, result[i])
        }
    }

    override fun renameTo(displayName: String): Boolean {
        val result = DocumentsContractApi21.renameTo(mContext, uri, displayName)
        if (result != null) {
            // Keeps later calls on this object aimed at the renamed document, whose Uri may
            // differ; children already built keep their own Uris.
            uri = result
            return true
        } else {
            return false
        }
    }
}
