/*
 * Decides, before installing a game, whether the device needs a fresh install, an update, nothing,
 * or more free space. performCheck runs the space test first, comparing the external storage
 * root's free bytes with the game size plus a fixed 500 MB margin. Only after that does it compare
 * the installed version code from PackageManager with the one in GameInfo.
 */
package com.tt.gameinstaller.helper

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log

import com.tt.gameinstaller.bean.GameInfo

/**
 * 安装前的检查工具类
 */
object InstallChecker {

    /**
     * 检查游戏是否已安装以及版本
     */
    fun checkInstalledVersion(context: Context, packageName: String): Pair<Boolean, Int> {
        // A package that is not found is reported as (false, 0) instead of being thrown.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)

            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps only the low 32 bits of the long version code.
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }

            Pair(true, versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("TAG", "checkInstalledVersion: ${e.message}")
            Pair(false, 0)
        }
    }

    /**
     * 获取可用存储空间
     */
    fun getAvailableStorage(): Long {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /**
     * 检查存储空间是否足够
     */
    fun checkStorageSufficient(requiredSize: Long): Boolean {
        val availableSize = getAvailableStorage()
        // 预留500MB空间
        val reserveSpace = 500 * 1024 * 1024
        // Example: with 2 GB free, a 1.6 GB game needs about 2.09 GB including the margin, so the
        // check fails.
        return availableSize >= requiredSize + reserveSpace
    }

    /**
     * 执行完整检查
     */
    fun performCheck(context: Context, gameInfo: GameInfo): CheckResult {
        // 检查存储空间
        if (!checkStorageSufficient(gameInfo.totalSize)) {
            // Returning here means an installed, up-to-date game is still reported as short on
            // space.
            return CheckResult.STORAGE_INSUFFICIENT
        }

        // 检查是否已安装
        val (isInstalled, installedVersion) = checkInstalledVersion(
            context,
            gameInfo.packageName
        )

        return when {
            !isInstalled -> CheckResult.NOT_INSTALLED
            // An installed version equal to or higher than the package's falls through to
            // ALREADY_LATEST.
            installedVersion < gameInfo.versionCode -> CheckResult.UPDATE_AVAILABLE
            else -> CheckResult.ALREADY_LATEST
        }
    }

    /**
     * 格式化文件大小
     */
    fun formatSize(size: Long): String {
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024

        return when {
            // Below 1 GB the size is shown as whole megabytes, so 500 KB prints as 0 MB while 1.5
            // GB prints as 1.5 GB; the default locale picks the decimal separator.
            size >= gb -> String.format("%.1f GB", size / gb)
            else -> String.format("%.0f MB", size / mb)
        }
    }

    /**
     * 检查结果
     */
    enum class CheckResult {
        NOT_INSTALLED,      // 未安装
        UPDATE_AVAILABLE,   // 有更新
        ALREADY_LATEST,     // 已是最新
        STORAGE_INSUFFICIENT // 存储空间不足
    }
}
