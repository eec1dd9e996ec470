/*
 * Stateless stream, package and storage helpers. copy moves bytes without closing either stream,
 * while readToString wraps it and closes the input. isAppInstalled and getVersionCode turn a null
 * or empty name, or any lookup exception, into false or 0. The storage checks measure free space
 * on the external storage directory through StatFs, and hasEnoughStorage compares that against a
 * size string parsed from an M or G suffix.
 */
package com.tt.gameinstaller.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

object IOUtilsK{

    fun copy(input: InputStream, output: OutputStream, bufferSize: Int = 1 shl 20) {
        val buf = ByteArray(bufferSize)
        while (true) {
            val n = input.read(buf)
            // read returns -1 at end of stream; a bufferSize of 0 makes it return 0, which ends
            // the loop at once.
            if (n <= 0) break
            output.write(buf, 0, n)
        }
    }
    fun readToString(input: InputStream, charset: Charset): String =
        input.use { ins ->
            val baos = ByteArrayOutputStream()
            copy(ins, baos)
            baos.toString(charset.name())
        }

    /**
     * 判断是否安装目标包
     */
    fun isAppInstalled(context: Context, packageName: String?): Boolean = try {
        if (packageName.isNullOrEmpty()) {
            false
        } else {
            val pm = context.packageManager
            pm.getPackageInfo(packageName, 0) != null
        }
    } catch (e: Exception) {
        false
    }

    fun getVersionCode(context: Context, packageName: String?): Int = try {
        if (packageName.isNullOrEmpty()) {
            0
        } else {
            val pm = context.packageManager
            pm.getPackageInfo(packageName, 0).versionCode
        }
    } catch (e: Exception) {
        0
    }

    fun launchApp(context: Context, packageName: String?): Boolean {
        if (packageName == null) return false
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.setPackage(null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            context.startActivity(intent)
            return true
        }
        return false
    }


    fun hasEnoughStorage(context: Context, sizeStr: String): Boolean {
        try {
            var requireBytes: Long = 0
            if (sizeStr.lowercase().contains("m")) {
                // The suffix is removed and the rest is parsed, e.g. "500M" gives 500 × 1,048,576
                // = 524,288,000 bytes; text with neither letter keeps 0, so any free space passes.
                requireBytes = sizeStr.lowercase().replace("m", "").toLong() * 1024 * 1024
            } else if (sizeStr.lowercase().contains("g")) {
                requireBytes =
                    sizeStr.lowercase().replace("g", "").toLong() * 1024 * 1024 * 1024
            }
            return getAvailableBytes(context) > requireBytes
        } catch (e: Exception) {
            e.printStackTrace()
            // A size that fails to parse, such as "1.5G", counts as enough space.
            return true
        }
    }

    fun getAvailableBytes(context: Context): Long {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        // Free bytes are available blocks times block size, e.g. 1,000 × 4,096 = 4,096,000.
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    fun getAvailableFormatted(context: Context): String {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return Formatter.formatFileSize(context, stat.availableBlocksLong * stat.blockSizeLong)
    }

}
