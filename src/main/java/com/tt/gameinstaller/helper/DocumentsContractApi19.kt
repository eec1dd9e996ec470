package com.tt.gameinstaller.helper

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile

/**
 * Queries on one document Uri; each call asks the provider again through androidx.documentfile.
 */
object DocumentsContractApi19 {

    fun isDocumentUri(context: Context?, uri: Uri?): Boolean = DocumentsContract.isDocumentUri(context, uri)

    private fun single(context: Context, uri: Uri): DocumentFile = DocumentFile.fromSingleUri(context, uri)!!

    fun getName(context: Context, uri: Uri): String? = single(context, uri).name

    fun getType(context: Context, uri: Uri): String? = single(context, uri).type

    fun isDirectory(context: Context, uri: Uri): Boolean = single(context, uri).isDirectory

    fun isFile(context: Context, uri: Uri): Boolean = single(context, uri).isFile

    fun isVirtual(context: Context, uri: Uri): Boolean = single(context, uri).isVirtual

    fun lastModified(context: Context, uri: Uri): Long = single(context, uri).lastModified()

    fun length(context: Context, uri: Uri): Long = single(context, uri).length()

    fun canRead(context: Context, uri: Uri): Boolean = single(context, uri).canRead()

    fun canWrite(context: Context, uri: Uri): Boolean = single(context, uri).canWrite()

    fun delete(context: Context, uri: Uri): Boolean = single(context, uri).delete()

    fun exists(context: Context, uri: Uri): Boolean = single(context, uri).exists()
}
