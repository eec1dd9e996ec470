package com.tt.gameinstaller.bean

import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException

/**
 * A DocumentFile over a plain java.io.File.
 */
class RawDocumentFile(parent: DocumentFile?, private var file: File) : DocumentFile(parent) {

    override fun createFile(mimeType: String?, displayName: String): DocumentFile? {
        val target = File(file, displayName)
        return try {
            target.createNewFile()
            RawDocumentFile(this, target)
        } catch (e: IOException) {
            null
        }
    }

    override fun createDirectory(displayName: String): DocumentFile? {
        val target = File(file, displayName)
        return if (target.isDirectory || target.mkdir()) RawDocumentFile(this, target) else null
    }

    override val uri: Uri
        get() = Uri.fromFile(file)
    override val name: String?
        get() = file.name
    override val type: String?
        get() = if (file.isDirectory) null
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
    override val isDirectory: Boolean
        get() = file.isDirectory
    override val isFile: Boolean
        get() = file.isFile
    override val isVirtual: Boolean
        get() = false

    override fun lastModified(): Long = file.lastModified()

    override fun length(): Long = file.length()

    override fun canRead(): Boolean = file.canRead()

    override fun canWrite(): Boolean = file.canWrite()

    override fun delete(): Boolean = file.deleteRecursively()

    override fun exists(): Boolean = file.exists()

    override fun listFiles(): Array<DocumentFile?> {
        val children = file.listFiles() ?: return arrayOf()
        return Array(children.size) { i -> RawDocumentFile(this, children[i]) }
    }

    override fun renameTo(displayName: String): Boolean {
        val target = File(file.parentFile, displayName)
        if (!file.renameTo(target)) return false
        file = target
        return true
    }
}
