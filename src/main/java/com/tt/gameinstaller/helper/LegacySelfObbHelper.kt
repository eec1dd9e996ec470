/*
 * Copies the infoplay APK and the files under assets/sdcard/ out of the app's own APK onto the
 * device, on one background thread. Progress is reported through Listener as cumulative bytes,
 * followed by completion or a throwable. startCopy queues a task on a single-thread executor, so
 * overlapping calls run one after another. All tasks share the volatile cancelled flag, which
 * copyEntry checks before each chunk. Each task scans the zip, writes infoplay.apk into the cache,
 * then maps each sdcard entry to a target path and streams it there. Every callback runs on the
 * worker thread.
 */
package com.tt.gameinstaller.helper

import android.content.Context
import android.os.Environment
import android.os.Process

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * 传统 Zip 下，将 assets 中的 infoplay.apk / obb-data 拷贝到本地。
 * 使用单线程顺序拷贝。
 */
object LegacySelfObbHelper {

    interface Listener {
        /**
         * 当前累计已写入的字节数。
         */
        fun onProgress(bytesCopied: Long)

        /**
         * 拷贝完成，返回 infoplay.apk 的绝对路径（可能为 null）。
         */
        fun onCompleted(infoplayPath: String?)

        /**
         * 拷贝失败。
         */
        fun onError(t: Throwable)
    }

    /**
     * Each read takes up to 16 KB, so each onProgress step is at most this many bytes.
     */
    private val bufferSize = 16384

    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "LegacySelfObbWriter").apply {
                priority = Thread.NORM_PRIORITY
            }
        }

    @Volatile
    private var cancelled = false

    /**
     * 请求取消。
     */
    fun cancel() {
        cancelled = true
    }

    /**
     * 开始拷贝。
     * @param context 应用上下文。
     * @param exportToExternalRoot true => 写入外部存储根目录；false => 应用自身的 obb/data 目录。
     * @param listener 进度监听。
     */
    fun startCopy(context: Context, exportToExternalRoot: Boolean, listener: Listener) {
        // Because the flag is shared, resetting it here also clears a cancel requested for a task
        // still running or waiting in the queue.
        cancelled = false
        executor.execute {
            // Lowers the worker's scheduling priority for this task so that copying yields to
            // foreground work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            var infoplayPath: String? = null
            // The total runs across all files, so progress after infoplay continues from its size
            // instead of restarting at 0.
            var total = 0L
            try {
                val apkFile = ZipFile(context.applicationInfo.sourceDir)
                apkFile.use { zipFile ->
                    val buffer = ByteArray(bufferSize)

                    val obbEntries = mutableListOf<ZipEntry>()
                    var infoplayEntry: ZipEntry? = null

                    val entries = zipFile.entries()
                    while (entries.hasMoreElements() && !cancelled) {
                        val entry = entries.nextElement()
                        val name = entry.name
                        when {
                            name.startsWith("assets/infoplay") -> {
                                // If several entries match the prefix, the last one in zip order
                                // is kept.
                                infoplayEntry = entry
                            }

                            name.startsWith("assets/sdcard/") -> obbEntries.add(entry)
                        }
                    }

                    // infoplay
                    if (infoplayEntry != null && !cancelled) {
                        val cacheDir =
                            File(context.cacheDir, "APK")
                        if (!cacheDir.exists()) cacheDir.mkdirs()
                        val infoplayFile =
                            File(
                                cacheDir,
                                "infoplay.apk"
                            )
                        // The old file is removed first because RandomAccessFile in "rw" mode does
                        // not truncate, so a longer old file would keep its tail.
                        if (infoplayFile.exists()) infoplayFile.delete()
                        copyEntry(zipFile, infoplayEntry, infoplayFile, buffer) { delta ->
                            total += delta
                            listener.onProgress(total)
                        }
                        // A cancel during this copy leaves a partial file behind and reports no
                        // path.
                        infoplayPath =
                            if (cancelled) null else infoplayFile.absolutePath
                    }

                    // obb & data
                    if (!cancelled) {
                        val androidDataPrefix = "Android/data/" + context.packageName
                        for (entry in obbEntries) {
                            // A cancel ends the loop; onCompleted is reported once below.
                            if (cancelled) break
                            if (entry.isDirectory) continue
                            val name = entry.name
                            // Example: assets/sdcard/Android/obb/com.g/main.1.com.g.obb becomes
                            // Android/obb/com.g/main.1.com.g.obb.
                            val logicalPath = name.substring("assets/sdcard/".length)
                            val target = when {
                                exportToExternalRoot -> File(
                                    Environment.getExternalStorageDirectory(),
                                    logicalPath
                                )

                                // Only the file name is kept, so main.1.com.g.obb lands directly
                                // in this app's obbDir, whatever package folder the entry names.
                                logicalPath.contains("Android/obb/") -> File(
                                    context.obbDir,
                                    File(
                                        Environment.getExternalStorageDirectory(),
                                        logicalPath
                                    ).name
                                )

                                logicalPath.contains(androidDataPrefix) -> {
                                    val index = logicalPath.indexOf(androidDataPrefix)
                                    if (index > -1) {
                                        val rest = logicalPath.substring(index + androidDataPrefix.length)
                                        // When rest is empty or the external directory is
                                        // unavailable, the entry is written at its logical path
                                        // under the external storage root.
                                        if (rest.isNotEmpty()) {
                                            // getExternalFilesDir("files") is
                                            // .../Android/data/<package>/files/files, so two
                                            // parents up gives .../Android/data/<package>, and a
                                            // rest such as /files/a.dat is appended under it.
                                            val externalDir =
                                                context.getExternalFilesDir("files")
                                                    ?.parentFile?.parentFile
                                            if (externalDir != null) {
                                                File(externalDir, rest)
                                            } else File(
                                                Environment.getExternalStorageDirectory(),
                                                logicalPath
                                            )
                                        } else File(
                                            Environment.getExternalStorageDirectory(),
                                            logicalPath
                                        )
                                    } else File(
                                        Environment.getExternalStorageDirectory(),
                                        logicalPath
                                    )
                                }

                                else -> File(
                                    Environment.getExternalStorageDirectory(),
                                    logicalPath
                                )
                            }

                            val parent = target.parentFile
                            if (parent != null) {
                                // A plain file sitting where the directory should be is deleted so
                                // that mkdirs can create the directory.
                                if (parent.exists() && parent.isFile) parent.delete()
                                if (!parent.exists()) parent.mkdirs()
                            }
                            // Deleted for the same no-truncation reason as infoplay.apk.
                            if (target.exists()) target.delete()
                            copyEntry(zipFile, entry, target, buffer) { delta ->
                                total += delta
                                listener.onProgress(total)
                            }
                        }
                    } else {
                        // 已取消 -> 上报完成
                        listener.onCompleted(null)
                        // Returning from the whole task skips the onCompleted below, so completion
                        // is reported once.
                        return@execute
                    }
                }
                // This is reached after a normal finish or after a cancel inside the obb loop, so
                // a cancel there still reports the infoplay path if that copy finished.
                listener.onCompleted(infoplayPath)
            } catch (t: Throwable) {
                // Any throwable, whether from opening the APK, creating files or copying, is
                // reported through onError.
                listener.onError(t)
            }
        }
    }

    @Throws(IOException::class)
    private fun copyEntry(
        zipFile: ZipFile,
        entry: ZipEntry,
        target: File,
        buffer: ByteArray,
        onChunkWritten: (Long) -> Unit
    ) {
        // Stops at end of stream or at the next cancel check; bytes written before a cancel stay
        // in the target.
        zipFile.getInputStream(entry).use { input ->
            RandomAccessFile(target, "rw").use { raf ->
                while (true) {
                    if (cancelled) break
                    val read = input.read(buffer)
                    if (read <= 0) break
                    raf.write(buffer, 0, read)
                    onChunkWritten(read.toLong())
                }
            }
        }
    }
}
