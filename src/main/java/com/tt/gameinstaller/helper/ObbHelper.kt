/*
 * Copies game files packed inside the running app's own APK, the entries under assets/obb/, out to
 * external storage and reports progress to a listener on the main thread. startCopy reads the
 * APK's zip headers on one background thread and sorts the entries into obb, data and plain-file
 * groups. It sums the obb sizes as the progress total, then writes each group either through
 * DocumentFile access on Android 11+ or by direct file writes. The worker thread and the
 * main-thread handler share mIsRunning, mCurrentSize and mTotalSize: the worker updates them and
 * posts message codes, and the handler reads them when it calls the listener. Set the listener
 * before startCopy, because the worker reads it as soon as the copy begins.
 */
package com.tt.gameinstaller.helper

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.tt.gameinstaller.bean.DocumentFileBean
import com.tt.gameinstaller.utils.DocumentFileUtils
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader

class ObbHelper {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read by the worker thread for onCopyStart and by the main-thread handler for the other
     * callbacks. While it is null, every report is dropped.
     */
    private var mOnCopyProgressListener: OnCopyProgressListener? = null

    /**
     * Volatile because every copy loop on the worker thread reads it, while startCopy sets it from
     * the caller's thread. Clearing it makes each loop stop at its next check.
     */
    @Volatile
    private var mIsRunning = false
    /**
     * Sum of the uncompressed sizes of the obb entries. It is set once per run before any bytes
     * are written, and the progress posts compare mCurrentSize against it.
     */
    private var mTotalSize = 0L
    /**
     * Bytes written so far. It is reset to 0 in startCopy and only the worker thread increments
     * it. The handler reads it when a progress message is dispatched, so the reported value can be
     * newer than it was at posting.
     */
    private var mCurrentSize = 0L

    companion object {
        const val TAG = "CopyObbHelper"

        /**
         * Message codes for mMainHandler. Only WHAT_ID_COPY_END carries a payload, the info path
         * in msg.obj.
         */
        const val WHAT_ID_COPY_PROGRESS = 100
        const val WHAT_ID_COPY_END = 101
        const val WHAT_ID_COPY_FAIL = 102

        @Volatile
        var sInstance: ObbHelper? = null

        /**
         * Double-checked locking. The unlocked check skips the lock once an instance exists, and
         * the second check inside the lock stops two racing threads from each creating one.
         */
        fun getInstance(): ObbHelper {
            if (sInstance == null) {
                synchronized(ObbHelper::class.java) {
                    if (sInstance == null) {
                        sInstance = ObbHelper()
                    }
                }
            }
            return sInstance!!
        }

        /**
         * When external storage is mounted or not removable, this returns the external cache path
         * if that folder exists, otherwise an empty string. The internal cache path is returned
         * only when storage is removable and not mounted.
         */
        fun getDiskCacheDir(context: Context): String {
            val cachePath: String? =
                if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                    val externalCacheDir = context.externalCacheDir
                    if (externalCacheDir != null && externalCacheDir.exists()) externalCacheDir.path else null
                } else context.cacheDir.path
            return cachePath ?: ""
        }

        /**
         * Keys are bare file names. Two entries with the same name in different folders collapse
         * to the last one read; for example, assets/obb/sdcard/Android/obb/x/main.obb is keyed
         * main.obb.
         */
        @Throws(ZipException::class)
        fun getOBBFiles(context: Context): Map<String, FileHeader> {
            val applicationInfo = context.applicationInfo
            val srcApk = applicationInfo.sourceDir
            val zipFile = ZipFile(srcApk)
            val headers: List<FileHeader> = zipFile.fileHeaders
            val map: MutableMap<String, FileHeader> = HashMap()
            for (fh in headers) {
                val fileName = fh.fileName
                if (fileName.startsWith("assets/obb/sdcard/")) {
                    map[File(fileName).name] = fh
                }
            }
            return map
        }

        /**
         * Returns [hasObb, hasData] from a scan of the APK's entry names. Any failure to open or
         * read the APK is swallowed, and the result keeps whatever flags were set before it, at
         * worst both false.
         */
        fun checkAndroid11File(context: Context): BooleanArray {
            var hasObb = false
            var hasData = false
            try {
                val applicationInfo = context.applicationInfo
                val srcApk = applicationInfo.sourceDir
                val zipFile = ZipFile(srcApk)
                val headers: List<FileHeader> = zipFile.fileHeaders
                for (fh in headers) {
                    val fileName = fh.fileName
                    if (fileName.startsWith("assets/obb/sdcard/Android/obb")) {
                        hasObb = true
                    } else if (fileName.startsWith("assets/obb/sdcard/Android/data")) {
                        hasData = true
                    }
                }
            } catch (e: Exception) {
            }
            return booleanArrayOf(hasObb, hasData)
        }

        /**
         * Whether a persisted URI grant exists for [packageName] under primary storage
         * that is not an Android/obb or Android/data grant.
         */
        fun hasOnlyVirtualGameRootGrant(context: Context, packageName: String): Boolean {
            // An empty name would make the contains checks below match every primary grant, so it
            // is rejected first.
            if (packageName.isEmpty()) {
                return false
            }
            val cr = context.contentResolver
            for (p in cr.persistedUriPermissions) {
                // Decoded, so an encoded "Android%2Fobb" subfolder grant is excluded as well.
                val s = Uri.decode(p.uri.toString())
                // Both the percent-encoded and the plain form of the colon after primary are
                // accepted.
                if (!s.contains("primary%3A$packageName") && !s.contains("primary:$packageName")) {
                    continue
                }
                if (s.contains("Android/obb") || s.contains("Android/data")) {
                    continue
                }
                // One qualifying grant is enough, so the order of persistedUriPermissions does not
                // change the result.
                return true
            }
            return false
        }
    }

    /**
     * One run calls onCopyStart at most once, then onCopyProgress any number of times, then
     * onCopyEnd or onCopyFail. onCopyStart runs on the worker thread; the other three arrive
     * through mMainHandler on the main thread.
     */
    interface OnCopyProgressListener {
        fun onCopyProgress(current: Long, total: Long)
        fun onCopyEnd(infoPath: String?)
        fun onCopyFail()
        fun onCopyStart(totalSize: Long)
    }

    /**
     * Runs on the main looper. A progress message carries no values, so the shared counters are
     * read at dispatch time. COPY_END turns a missing or non-String obj into an empty path.
     */
    private val mMainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                WHAT_ID_COPY_PROGRESS -> {
                    mOnCopyProgressListener?.onCopyProgress(mCurrentSize, mTotalSize)
                }

                WHAT_ID_COPY_END -> {
                    mOnCopyProgressListener?.onCopyEnd(msg.obj as? String ?: "")
                }

                WHAT_ID_COPY_FAIL -> {
                    mOnCopyProgressListener?.onCopyFail()
                }
            }
        }
    }

    /**
     * Returns this, so the listener can be set and startCopy called in one chain.
     */
    fun setOnCopyProgressListener(listener: OnCopyProgressListener?): ObbHelper {
        this.mOnCopyProgressListener = listener
        return this
    }

    /**
     * Only clears the flag. Running loops notice it at their next check and stop; the executor
     * thread is not interrupted.
     */
    private fun stopCopy() {
        this.mIsRunning = false
    }

    /**
     * When isOrgGameInstaller is true on Android 11+, Android/obb and Android/data entries go
     * through copyObbOrDataByAndroidR instead of direct file writes.
     */
    fun startCopy(context: Context, isOrgGameInstaller: Boolean) {
        // This acts as a re-entrancy guard. The executor clears mIsRunning before it posts the end
        // or fail message, so a listener may start a new copy from those callbacks.
        if (mIsRunning) {
            return
        }
        mIsRunning = true
        // mTotalSize is not reset here; the worker replaces it before any bytes are counted.
        mCurrentSize = 0L
        // All work runs on a single-thread executor, so copies queued by successive calls never
        // overlap.
        executor.execute {
            try {
                val applicationInfo = context.applicationInfo
                val srcApk = applicationInfo.sourceDir
                val zipFile = ZipFile(srcApk)
                val headers: List<FileHeader> = zipFile.fileHeaders
                // One 16 KiB buffer is reused for every entry, including the info file and the
                // DocumentFile copies.
                val buffer = ByteArray(16 * 1024)
                val copyToInternal: MutableList<FileHeader> = ArrayList()
                val dataHeaders: MutableList<FileHeader> = ArrayList()
                val obbHeaders: MutableList<FileHeader> = ArrayList()
                var infoFileHeader: FileHeader? = null
                var targetFile: File
                for (fh in headers) {
                    val fileName = fh.fileName
                    if (fileName == null) {
                        continue
                    }
                    // The last matching infoplay entry wins, and an entry whose name ends in idsig
                    // is never chosen.
                    if (fileName.startsWith("assets/obb/infoplay") && !fileName.endsWith("idsig")) {
                        infoFileHeader = fh
                        continue
                    }
                    if (!fileName.startsWith("assets/obb/sdcard/")) {
                        continue
                    }
                    val containOBB = fileName.contains("Android/obb/")
                    val containData = fileName.contains("Android/data/")
                    // Example: on Android 11+ with isOrgGameInstaller true,
                    // assets/obb/sdcard/Android/obb/p/a.obb goes only to obbHeaders and is written
                    // by copyObbOrDataByAndroidR. Otherwise it goes to copyToInternal for writing,
                    // and also to obbHeaders for the size total.
                    if (isOrgGameInstaller && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (containOBB || containData)) {
                        if (containOBB) {
                            obbHeaders.add(fh)
                        } else {
                            dataHeaders.add(fh)
                        }
                    } else {
                        copyToInternal.add(fh)
                        // obb entries also count toward the progress total
                        if (containOBB) {
                            obbHeaders.add(fh)
                        }
                    }
                }
                // The progress total counts only obb entries.
                var totalObbSize = 0L
                // Example: obb entries of 100 MB and 20 MB give a total of 120 MB. Data and other
                // files add nothing, so progress reaches the total only through obb bytes.
                for (obbHeader in obbHeaders) {
                    totalObbSize += obbHeader.uncompressedSize
                }
                mTotalSize = totalObbSize
                // Called directly on the worker thread, not through mMainHandler, so a listener
                // that touches the UI here must switch threads itself.
                mOnCopyProgressListener?.onCopyStart(totalObbSize)
                // Relative path of this app's own data folder. When not acting as the org
                // installer, entries under it are redirected into the app-specific directory.
                val privateDataFilePath = "Android/data/" + context.packageName
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isOrgGameInstaller) {
                    if (mIsRunning && obbHeaders.isNotEmpty()) {
                        // obb entries are written first, then data. An exception from either skips
                        // the rest of the run and lands in the outer catch, which reports failure.
                        copyObbOrDataByAndroidR(context, zipFile, Constant.APK_PACKAGE_NAME, true, obbHeaders, buffer)
                    }

                    if (mIsRunning && dataHeaders.isNotEmpty()) {
                        copyObbOrDataByAndroidR(context, zipFile, Constant.APK_PACKAGE_NAME, false, dataHeaders, buffer)
                    }
                }
                for (currentHeader in copyToInternal) {
                    // Checked once per entry. The inner loop checks again, so a stop also takes
                    // effect in the middle of a file.
                    if (!mIsRunning) break
                    val originalPath = currentHeader.fileName
                    val pathAfter = originalPath.removePrefix("assets/obb/sdcard/")
                    targetFile = File(Environment.getExternalStorageDirectory(), pathAfter)
                    // Example: for Android/data/<own package>/files/a.dat, pathInDataDir is
                    // /files/a.dat. getExternalFilesDir("files") goes up two parents to
                    // Android/data/<own package>, so the file lands there under files/a.dat. If
                    // that call returns null, the target stays under the external storage root.
                    if (!isOrgGameInstaller && pathAfter.contains(privateDataFilePath)) {
                        val privateDataPathIndex = pathAfter.indexOf(privateDataFilePath)
                        if (privateDataPathIndex >= 0) {
                            val pathInDataDir = pathAfter.substring(privateDataPathIndex + privateDataFilePath.length)
                            // An entry whose path ends exactly at the package folder keeps its
                            // original target.
                            if (!TextUtils.isEmpty(pathInDataDir)) {
                                val androidDataDir = context.getExternalFilesDir("files")?.parentFile?.parentFile
                                if (androidDataDir != null) {
                                    targetFile = File(androidDataDir, pathInDataDir)
                                }
                            }
                        }
                    }
                    // A plain file sitting where the parent folder should be is deleted and
                    // replaced by a folder; otherwise opening the output file under it would
                    // throw.
                    val parentDir = targetFile.parentFile
                    if (parentDir != null) {
                        if (!parentDir.exists()) {
                            parentDir.mkdirs()
                        } else if (parentDir.isFile) {
                            parentDir.delete()
                            parentDir.mkdirs()
                        }
                    }
                    // Only obb entries advance mCurrentSize, to match the obb-only total.
                    val isObb = currentHeader.fileName.contains("Android/obb/")
                    zipFile.getInputStream(currentHeader).use { inputStream ->
                        RandomAccessFile(targetFile, "rw").use { raf ->
                            var preTime = System.currentTimeMillis()
                            var curTime: Long
                            var readLength = 0
                            // The mIsRunning check comes before read(), so a stop ends the copy at
                            // a buffer boundary and leaves a partially written file.
                            // RandomAccessFile("rw") does not truncate, so an earlier, longer file
                            // is cut to nothing first.
                            raf.setLength(0)
                            while (mIsRunning && inputStream.read(buffer).also { readLength = it } > 0) {
                                raf.write(buffer, 0, readLength)
                                if (isObb) {
                                    mCurrentSize += readLength.toLong()
                                    curTime = System.currentTimeMillis()
                                    // Progress is posted when at least 750 ms have passed since
                                    // the last post, or once the total is reached, so a run of 16
                                    // KiB reads does not flood the main queue.
                                    if (curTime - preTime >= 750 || mCurrentSize >= mTotalSize) {
                                        preTime = curTime
                                        mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget()
                                    }
                                }
                            }
                        }
                    }
                }

                // Stays empty when there is no info entry, and is forced back to empty below if
                // the run was stopped.
                var infoPath: String? = ""
                if (infoFileHeader != null) {
                    val localFileTarget = getDiskCacheDir(context)
                    val dir = File(localFileTarget, "APK")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    // An earlier infoplay.apk is deleted, so the rw file starts empty instead of
                    // keeping an old, longer tail.
                    val outputFile = File(dir, "infoplay.apk")
                    if (outputFile.exists()) {
                        try {
                            outputFile.delete()
                        } catch (e: Exception) {
                        }
                    }
                    infoPath = outputFile.absolutePath
                    try {
                        zipFile.getInputStream(infoFileHeader).use { inputStream ->
                            RandomAccessFile(outputFile, "rw").use { raf ->
                                var len = 0
                                while (mIsRunning && inputStream.read(buffer).also { len = it } > 0) {
                                    raf.write(buffer, 0, len)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.i(TAG, "copy infoplay error", e)
                        stopCopy()
                        mMainHandler.obtainMessage(WHAT_ID_COPY_FAIL).sendToTarget()
                        return@execute
                    }
                }
                // An empty path therefore comes from either a stopped run or a missing info entry.
                if (!mIsRunning) {
                    infoPath = ""
                }
                Log.e(TAG, "startCopy: end--$infoPath")
                stopCopy()
                mMainHandler.obtainMessage(WHAT_ID_COPY_END, infoPath).sendToTarget()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "startCopy Exception: " + e.message)
                stopCopy()
                mMainHandler.obtainMessage(WHAT_ID_COPY_FAIL).sendToTarget()
            }
        }
    }

    /**
     * Copy to external storage through DocumentFile access.
     */
    @Throws(Exception::class)
    fun copyObbOrDataByAndroidR(
        context: Context, zipFile: ZipFile,
        packageName: String, isObb: Boolean,
        obbFileHeaders: List<FileHeader>, buffer: ByteArray?
    ) {
        // Returns at once when stopped or when given no entries, so callers need not check either.
        if (!mIsRunning) {
            return
        }
        if (obbFileHeaders.isEmpty()) {
            return
        }
        val buffer = buffer ?: ByteArray(16 * 1024)
        val map = HashMap<String, DocumentFileBean>()
        // The collector is chosen by API level, 13+ versus 11 and 12. The map it fills is read
        // here for deletion and passed to getFos to open each output stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            DocumentFileUtils.checkAndCollectAndroidTF(context, map, isObb, packageName)
        } else {
            DocumentFileUtils.checkAndCollectAndroidRF(context, map, isObb, packageName)
        }
        for (fileHeader in obbFileHeaders) {
            if (!mIsRunning) {
                return
            }
            val fileName = fileHeader.fileName
            var pathName: String
            // Strip the "assets/obb/" or "assets/obb/sdcard/" prefix.
            if (fileName.startsWith("assets/obb/Android/")) {
                // Example: assets/obb/sdcard/Android/obb/p/a.obb drops 18 characters and
                // assets/obb/Android/obb/p/a.obb drops 11, and both become Android/obb/p/a.obb.
                pathName = fileName.substring(11)
            } else {
                pathName = fileName.substring(18)
            }
            val absoluteFile = File(Environment.getExternalStorageDirectory(), "/$pathName")
            try {
                // On the isAndroidT branch, any document named like the target is deleted, whether
                // it is a collected file or a child of a collected folder. The match is by name
                // only, not by full path.
                if (InstallerHelper.isAndroidT) {
                    // Delete the original file before write.
                    for (bean in map.values) {
                        val file = bean.documentFile
                        if (file.isDirectory) {
                            val documentFiles = file.listFiles()
                            for (documentFile in documentFiles) {
                                if (documentFile != null && documentFile.name == absoluteFile.name) {
                                    documentFile.delete()
                                }
                            }
                        } else {
                            val documentName = file.name
                            if (documentName == absoluteFile.name) {
                                file.delete()
                            }
                        }
                    }
                } else {
                    if (absoluteFile.exists()) {
                        absoluteFile.delete()
                    }
                }

                // Every chunk posts a progress message, with none of the 750 ms spacing that the
                // direct-write loops use.
                zipFile.getInputStream(fileHeader).use { inputStream ->
                    DocumentFileUtils.getFos(context, map, absoluteFile.absolutePath, true, false, false)
                        .use { outputStream ->
                            var len = 0
                            while (mIsRunning && (inputStream.read(buffer).also { len = it }) > 0) {
                                outputStream!!.write(buffer, 0, len)
                                // Only obb bytes count, as the progress total holds only obb sizes.
                                if (isObb) mCurrentSize += len.toLong()
                                mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget()
                            }
                        }
                }
            } catch (e: Exception) {
                // Rethrown so that startCopy's outer catch reports failure; the remaining headers
                // in this list are not written.
                Log.e(TAG, "copyObbOrDataByAndroidR error: " + e.message, e)
                throw e
            }
        }
    }

    /**
     * Copy to external storage through direct file access.
     */
    @Throws(Exception::class)
    fun copyObbOrDataByAndroidN(
        zipFile: ZipFile,
        obbFileHeaders: List<FileHeader>,
        buffer: ByteArray?
    ) {
        // Writes to the same storage paths as copyObbOrDataByAndroidR, but with direct file
        // access. It creates parent folders and counts every byte toward mCurrentSize, whether obb
        // or not. It returns at once when stopped or when given no entries.
        if (!mIsRunning) {
            return
        }
        if (obbFileHeaders.isEmpty()) {
            return
        }
        val buffer = buffer ?: ByteArray(16 * 1024)

        for (fileHeader in obbFileHeaders) {
            if (!mIsRunning) {
                return
            }
            val fileName = fileHeader.fileName
            var pathName: String
            // Strip the "assets/obb/" or "assets/obb/sdcard/" prefix.
            if (fileName.startsWith("assets/obb/Android/")) {
                pathName = fileName.substring(11)
            } else {
                pathName = fileName.substring(18)
            }
            // The leading slash does not move the file out of the storage root; File joins it as a
            // child path.
            val absoluteFile = File(Environment.getExternalStorageDirectory(), "/$pathName")
            val absoluteFileParentFile = absoluteFile.parentFile
            if (absoluteFileParentFile != null && !absoluteFileParentFile.exists()) {
                absoluteFileParentFile.mkdirs()
            }
            // Deleting first makes the rw file start empty, since RandomAccessFile does not
            // truncate.
            if (absoluteFile.exists()) {
                absoluteFile.delete()
            }
            zipFile.getInputStream(fileHeader).use { inputStream ->
                RandomAccessFile(absoluteFile, "rw").use { outputStream ->
                    // write to storage
                    var len = 0

                    var preTime: Long = System.currentTimeMillis()
                    var curTime: Long

                    while (mIsRunning && (inputStream.read(buffer).also { len = it }) > 0) {
                        outputStream.write(buffer, 0, len)
                        mCurrentSize += len.toLong()

                        curTime = System.currentTimeMillis()
                        if (curTime - preTime >= 750 || mCurrentSize >= mTotalSize) {
                            preTime = curTime
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget()
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the entries flat into Download/<Constant.APK_PACKAGE_NAME>/, keyed by bare file name.
     * Entries with the same name in different folders overwrite each other; for example,
     * .../Android/obb/p/main.obb becomes main.obb there.
     */
    @Throws(Exception::class)
    private fun exportObbToDownload(
        context: Context,
        zipFile: ZipFile,
        obbFileHeaders: List<FileHeader>,
        buffer: ByteArray?
    ) {
        if (!mIsRunning) {
            return
        }
        if (obbFileHeaders.isEmpty()) {
            return
        }
        val buffer = buffer ?: ByteArray(16 * 1024)
        val downloadDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Constant.APK_PACKAGE_NAME
        )
        if (!downloadDir.exists()) {
            try {
                downloadDir.mkdirs()
            } catch (e: Exception) {
            }
        }

        // The stop flag is checked before each entry and again before each buffer read.
        for (fileHeader in obbFileHeaders) {
            if (!mIsRunning) {
                return
            }
            val fileName = File(fileHeader.fileName).name
            val absoluteFile = File(downloadDir, fileName)
            if (absoluteFile.exists()) {
                try {
                    absoluteFile.delete()
                } catch (e: Exception) {
                }
            }
            zipFile.getInputStream(fileHeader).use { inputStream ->
                RandomAccessFile(absoluteFile, "rw").use { outputStream ->
                    // write to storage
                    var len = 0
                    var preTime = System.currentTimeMillis()
                    var curTime: Long

                    while (mIsRunning && (inputStream.read(buffer).also { len = it }) > 0) {
                        outputStream.write(buffer, 0, len)
                        mCurrentSize += len.toLong()

                        curTime = System.currentTimeMillis()
                        // Same spacing rule as the other direct-write loops: a post when 750 ms
                        // have passed or the running count reaches mTotalSize.
                        if (curTime - preTime >= 750 || mCurrentSize >= mTotalSize) {
                            preTime = curTime
                            mMainHandler.obtainMessage(WHAT_ID_COPY_PROGRESS).sendToTarget()
                        }
                    }
                }
            }
        }
    }
}
