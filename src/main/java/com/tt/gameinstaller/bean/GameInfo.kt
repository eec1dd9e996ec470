/*
 * Holds an installable game's metadata and formats its byte size for display.
 */
package com.tt.gameinstaller.bean

import android.graphics.drawable.Drawable

data class GameInfo(
    val name: String,
    val packageName: String,
    val version: String,
    val versionCode: Int,
    val size: Long,
    val apkPath: String,
    val obbPath: String?,
    val icon: Drawable?,
    val minSdkInfo: String,
    val displaySize: String,
    val gameApkName: String? = null,
    val hostApkName: String? = null,
    val hostPackageName: String? = null
) {
    /**
     * totalSize returns size unchanged.
     */
    val totalSize: Long
        get() {

        return size
    }

    val formattedSize: String
        get() {
        // Divides by 1024 at each step and uses the largest unit that is at least 1, so 1,572,864
        // bytes gives 1.5 MB. Anything under 1 MB shows in KB, down to 0.0 KB for zero.
        val sizeKB = size / 1024.0
        val sizeMB = sizeKB / 1024.0
        val sizeGB = sizeMB / 1024.0

        return when {
            sizeGB >= 1 -> String.format("%.1f GB", sizeGB)
            sizeMB >= 1 -> String.format("%.1f MB", sizeMB)
            else -> String.format("%.1f KB", sizeKB)
        }
    }
}
