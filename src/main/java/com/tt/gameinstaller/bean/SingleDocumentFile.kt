package com.tt.gameinstaller.bean

import android.content.Context
import android.net.Uri
import com.tt.gameinstaller.helper.DocumentsContractApi19

/**
 * A single document Uri outside any tree: it can be queried and deleted, but has no children and
 * cannot be renamed.
 */
class SingleDocumentFile(parent: DocumentFile?, private val mContext: Context, override val uri: Uri) :
    DocumentFile(parent) {

    override fun createFile(mimeType: String?, displayName: String): DocumentFile? = throw UnsupportedOperationException()

    override fun createDirectory(displayName: String): DocumentFile? = throw UnsupportedOperationException()

    override val name: String?
        get() = DocumentsContractApi19.getName(mContext, uri)
    override val type: String?
        get() = DocumentsContractApi19.getType(mContext, uri)
    override val isDirectory: Boolean
        get() = DocumentsContractApi19.isDirectory(mContext, uri)
    override val isFile: Boolean
        get() = DocumentsContractApi19.isFile(mContext, uri)
    override val isVirtual: Boolean
        get() = DocumentsContractApi19.isVirtual(mContext, uri)

    override fun lastModified(): Long = DocumentsContractApi19.lastModified(mContext, uri)

    override fun length(): Long = DocumentsContractApi19.length(mContext, uri)

    override fun canRead(): Boolean = DocumentsContractApi19.canRead(mContext, uri)

    override fun canWrite(): Boolean = DocumentsContractApi19.canWrite(mContext, uri)

    override fun delete(): Boolean = DocumentsContractApi19.delete(mContext, uri)

    override fun exists(): Boolean = DocumentsContractApi19.exists(mContext, uri)

    override fun listFiles(): Array<DocumentFile?> = throw UnsupportedOperationException()

    override fun renameTo(displayName: String): Boolean = throw UnsupportedOperationException()
}
