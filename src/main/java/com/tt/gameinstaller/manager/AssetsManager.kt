/*
 * Builds a GameInfo for a bundled game from one of three asset sources: the first line of
 * aab/pkgInfo.txt, the first line of normal/pkgInfo.txt, or an info APK under obb/ that
 * PackageManager parses. Both text loaders split that line on commas into key:value tokens. They
 * fill missing package fields from SystemUtils' host-app values, turn the size text into bytes
 * with parseSizeToBytes, and use the first .apk listed at the assets root as the APK path. The OBB
 * loader copies APKs into an APK folder under ObbHelper's cache dir, reads metadata from those
 * copies, adds up the sizes of the info APK and the OBB files, and deletes the info APK copy
 * before it returns. fileExists and getFileSize answer simpler questions about single assets.
 */
package com.tt.gameinstaller.manager

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.tt.gameinstaller.bean.GameInfo
import com.tt.gameinstaller.helper.ObbHelper
import com.tt.gameinstaller.utils.SystemUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Reads game metadata bundled in assets. Each loader returns null only when its info source cannot
 * be read; missing fields fall back to the host app's values or to empty strings, and a missing
 * host APK or host package to null.
 */
object AssetsManager {

    /**
     * Returns null when the file cannot be opened and also when it is empty, because readLine then
     * yields null. Only the first line is parsed.
     */
    fun loadGameInfo(context: Context): GameInfo? {
        val assetManager = context.assets
        val pkgInfo = try {
            assetManager.open("aab/pkgInfo.txt").bufferedReader().use { it.readLine() }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } ?: return null

        var packageName = ""
        var versionCode = 0
        var versionName = ""
        var appName = ""
        var sizeStr = ""
        var minSdkInfo = ""
        var hostApk = ""
        var hostPackage = ""

        // Keys are found with contains, and replace strips every occurrence of the key. A later
        // duplicate token overwrites an earlier one. A value that itself contains a comma is cut
        // short: "appName:My,Game" gives appName "My", and the token "Game" matches no key.
        for (s in pkgInfo.split(',')) {
            when {
                s.contains("appName:") -> {
                    appName = s.replace("appName:", "")
                }
                s.contains("packageName:") -> {
                    packageName = s.replace("packageName:", "")
                }
                s.contains("versionName:") -> {
                    versionName = s.replace("versionName:", "")
                }
                s.contains("versionCode:") -> {
                    val code = s.replace("versionCode:", "")
                    // An empty or non-numeric value such as "versionCode:abc" becomes 0, and the
                    // host fallback below then replaces that 0.
                    versionCode = code.ifEmpty { "0" }.toIntOrNull() ?: 0
                }
                s.contains("size:") -> {
                    sizeStr = s.replace("size:", "")
                }
                s.contains("minSdkInfo:") -> {
                    minSdkInfo = s.replace("minSdkInfo:", "")
                }
                s.contains("hostApk:") -> {
                    hostApk = s.replace("hostApk:", "")
                }
                s.contains("hostPackage:") -> {
                    hostPackage = s.replace("hostPackage:", "")
                }
            }
        }

        // 如果没有提供包信息，使用宿主信息
        packageName = packageName.ifEmpty { SystemUtils.getAppPackageName() }
        // Zero stands for "not given", so an explicit versionCode:0 is also replaced with the
        // host's version code.
        versionCode = if (versionCode == 0) SystemUtils.getAppVersionCode() else versionCode
        versionName = versionName.ifEmpty { SystemUtils.getAppVersionName() }
        
        // 计算文件大小
        val sizeInBytes = parseSizeToBytes(sizeStr)

        // The first .apk name that list("") returns is used, and only root-level assets are
        // searched. The name stays empty if there is no .apk or if listing throws.
        var gameApkName = ""
        try {
            val list = assetManager.list("")
            if (list != null) {
                for (f in list) {
                    if (f.endsWith(".apk", ignoreCase = true)) {
                        gameApkName = f
                        break
                    }
                }
            }
        } catch (_: IOException) {}

        // This runs after the host fallback, so when both appName and packageName are missing the
        // name becomes the host package name.
        appName = appName.ifEmpty { packageName }

        return GameInfo(
            name = appName,
            packageName = packageName,
            version = versionName,
            versionCode = versionCode,
            size = sizeInBytes,
            apkPath = gameApkName,
            obbPath = null,
            icon = null,
            minSdkInfo = minSdkInfo,
            displaySize = sizeStr,
            // A line without hostApk/hostPackage means the game has no host (null, as readers check).
            hostApkName = hostApk.ifEmpty { null },
            hostPackageName = hostPackage.ifEmpty { null }
        )
    }

    /**
     * Parses the same line format from normal/pkgInfo.txt and also reads a gameApk key.
     */
    fun loadNormalInfo(context: Context): GameInfo? {
        val assetManager = context.assets
        val pkgInfo = try {
            assetManager.open("normal/pkgInfo.txt").bufferedReader().use { it.readLine() }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } ?: return null

        // 默认值
        var packageName = ""
        var versionCode = 0
        var versionName = ""
        var appName = ""
        var sizeStr = ""
        var minSdkInfo = ""
        var gameApk = ""
        var hostApk = ""
        var hostPackage = ""

        for (s in pkgInfo.split(',')) {
            when {
                s.contains("appName:") -> appName = s.replace("appName:", "")
                s.contains("packageName:") -> packageName = s.replace("packageName:", "")
                s.contains("versionName:") -> versionName = s.replace("versionName:", "")
                s.contains("versionCode:") -> {
                    val versionCodeStr = s.replace("versionCode:", "")
                    versionCode = versionCodeStr.ifEmpty { "0" }.toIntOrNull() ?: 0
                }
                s.contains("size:") -> sizeStr = s.replace("size:", "")
                s.contains("minSdkInfo:") -> minSdkInfo = s.replace("minSdkInfo:", "")
                s.contains("gameApk:") -> gameApk = s.replace("gameApk:", "")
                s.contains("hostApk:") -> hostApk = s.replace("hostApk:", "")
                s.contains("hostPackage:") -> hostPackage = s.replace("hostPackage:", "")
            }
        }

        // 如果没有提供包信息，使用宿主信息
        packageName = packageName.ifEmpty { SystemUtils.getAppPackageName() }
        versionCode = if (versionCode == 0) SystemUtils.getAppVersionCode() else versionCode
        versionName = versionName.ifEmpty { SystemUtils.getAppVersionName() }
        
        // 计算文件大小
        val sizeInBytes = parseSizeToBytes(sizeStr)

        // 查找 APK 文件
        var gameApkName = ""
        try {
            val list = assetManager.list("")
            if (list != null) {
                for (f in list) {
                    if (f.endsWith(".apk", ignoreCase = true)) {
                        gameApkName = f
                        break
                    }
                }
            }
        } catch (_: IOException) {}

        // 确保应用名称不为空
        appName = appName.ifEmpty { packageName }

        // Arguments are positional, so their order must match GameInfo's constructor. Unlike
        // loadGameInfo, missing gameApk, hostApk and hostPackage values are passed on as empty
        // strings, not null.
        return GameInfo(
            appName,
            packageName,
            versionName,
            versionCode,
            sizeInBytes,
            gameApkName,
            null,
            null,
            minSdkInfo,
            sizeStr,
            gameApk,
            hostApk,
            hostPackage
        )
    }

    /**
     * Returns null when the cache dir path is empty, when obb/infoplay cannot be copied, when the
     * copy does not parse as an APK, or when its package name is empty.
     */
    fun loadGameInfoFromObb(context: Context): GameInfo? {
        val assetManager = context.assets
        val baseDir = ObbHelper.getDiskCacheDir(context)
        // An empty path stops here, before any file is written.
        if (baseDir.isEmpty()) return null

        val outApkDir = File(baseDir, "APK")
        // The mkdirs result is not checked. If the folder is missing, FileOutputStream throws, and
        // the catch below returns null.
        if (!outApkDir.exists()) outApkDir.mkdirs()

        // 预期结构：assets/obb/infoplay（信息APK，无扩展）、assets/obb/app-lightningPlus-release（可安装APK，可选）、assets/obb/*.obb（数据）
        val infoOut = File(outApkDir, "infoplay.apk")
        try {
            assetManager.open("obb/infoplay").use { input ->
                FileOutputStream(infoOut).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // 复制 lightning 安装APK到APK目录并解析包名，作为宿主包名
        val lightningOut = File(outApkDir, "lightning.apk")
        // A failed copy is only logged. hostPackageName at the end is then read from whatever
        // lightning.apk exists in the folder, or is null if none parses.
        try {
            assetManager.open("obb/app-lightningPlus-release").use { input ->
                FileOutputStream(lightningOut).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            // 没有也允许
            e.printStackTrace()
        }


        try {
            val pm = context.packageManager
            val pkgInfo: PackageInfo = pm.getPackageArchiveInfo(infoOut.absolutePath, 0) ?: return null
            // Pointing both source paths at the copied archive lets loadLabel read the label from
            // that uninstalled APK's resources.
            pkgInfo.applicationInfo?.sourceDir = infoOut.absolutePath
            pkgInfo.applicationInfo?.publicSourceDir = infoOut.absolutePath
            
            val appLabel = pkgInfo.applicationInfo?.loadLabel(pm)?.toString()
            val gameName = appLabel ?: ""
            val packageName = pkgInfo.packageName
            val versionName = pkgInfo.versionName ?: ""
            // toInt keeps only the low 32 bits of longVersionCode, so (1L shl 32) + 5 becomes 5.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkgInfo.longVersionCode.toInt() else pkgInfo.versionCode
            if (packageName.isEmpty()) return null

            // 计算总大小：信息APK大小加上所有OBB文件大小
            var totalSize = infoOut.length()
            var obbName = ""
            val obbDir = "obb"
            try {
                val list = assetManager.list(obbDir)?.toList() ?: emptyList()
                // obbPath records only the first .obb name, or "" if there is none, while the size
                // below counts every .obb file.
                obbName = list.filter { it.endsWith(".obb", ignoreCase = true) }.firstOrNull() ?: ""
                list.filter { it.endsWith(".obb", ignoreCase = true) }.forEach { obb ->
                    try {
                        // openFd fails on compressed assets, so such an OBB adds nothing to the
                        // total. For example, a 2 MB info APK plus readable 100 MB and 50 MB OBBs
                        // gives 152 MB.
                        totalSize += assetManager.openFd("$obbDir/$obb").use { it.length }
                    } catch (_: Exception) {}
                }
            } catch (_: IOException) {}

            // The size already includes infoOut.length(), read before finally deletes the copy.
            // apkPath keeps only the name "infoplay.apk". lightning.apk is not deleted here.
            return GameInfo(
                name = gameName.ifEmpty { packageName },
                packageName = packageName,
                version = versionName,
                versionCode = versionCode,
                size = totalSize,
                apkPath = infoOut.name,
                obbPath = obbName,
                icon = null,
                minSdkInfo = "",
                displaySize = "",
                hostPackageName = pm.getPackageArchiveInfo(lightningOut.absolutePath, 0)?.packageName
            )
        } finally {
            // This also runs on each early return inside the try, such as an unparseable archive.
            // A failed delete is ignored.
            try {
                if (infoOut.exists()) infoOut.delete()
            } catch (_: Exception) {}
        }
    }


    /**
     * Matches an exact name among root-level entries only, so a nested path such as "obb/x.obb"
     * returns false.
     */
    fun fileExists(context: Context, fileName: String): Boolean {
        return try {
            val list = context.assets.list("")
            list?.contains(fileName) == true
        } catch (_: IOException) {
            false
        }
    }

    /**
     * Returns 0 both for a missing asset and for one that openFd cannot open, such as a compressed
     * asset.
     */
    private fun getFileSize(context: Context, fileName: String): Long {
        return try {
            context.assets.openFd(fileName).length
        } catch (_: IOException) {
            0L
        }
    }

    /**
     * 解析大小字符串为字节数
     * @param sizeStr 大小字符串，如 "11m", "2.5g"
     * @return 字节数
     */
    private fun parseSizeToBytes(sizeStr: String): Long {
        // Only g and m suffixes are recognised, in binary units: "2.5g" gives 2684354560 and "11m"
        // gives 11534336. "500k", "11mb", "12" and "" all give 0, and an unparsable number before
        // the suffix counts as 0.0.
        return try {
            val lowerStr = sizeStr.lowercase().trim()
            when {
                lowerStr.endsWith("g") -> {
                    // G单位：1G = 1024M = 1024*1024K = 1024*1024*1024字节
                    val value = lowerStr.removeSuffix("g").toDoubleOrNull() ?: 0.0
                    (value * 1024 * 1024 * 1024).toLong()
                }
                lowerStr.endsWith("m") -> {
                    // M单位：1M = 1024*1024字节
                    val value = lowerStr.removeSuffix("m").toDoubleOrNull() ?: 0.0
                    (value * 1024 * 1024).toLong()
                }
                else -> 0L
            }
        } catch (e: Exception) {
            0L
        }
    }
}
