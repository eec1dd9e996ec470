package com.tt.gameinstaller.utils

import android.os.Environment
import android.os.StatFs
import java.io.File

object StorageUtils {

    /**
     * 内部存储（/data）可用字节数，读取失败时为 -1
     */
    fun getInternalStorageAvailableSize(): Long = availableBytes(Environment.getDataDirectory())

    /**
     * 外部存储可用字节数，读取失败时为 -1
     */
    fun getExternalStorageAvailableSize(): Long = availableBytes(Environment.getExternalStorageDirectory())

    private fun availableBytes(dir: File): Long {
        return try {
            val stat = StatFs(dir.path)
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            -1L
        }
    }
}
