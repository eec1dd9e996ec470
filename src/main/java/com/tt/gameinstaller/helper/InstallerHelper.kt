/*
 * Checks whether the environment allows the game's data to be installed and reports each result
 * through OnCheckInstallEnvListener callbacks. checkInstallEnv tests storage permission, then
 * install-side directory access, then free space, and finally calls onCheckEnv with all three.
 * checkSplitInstallEnv runs a shorter sequence for split installs, using a caller-supplied size.
 * The space checkInstallEnv needs is the sum of the uncompressed obb entries packed in the app's
 * own APK, read with zip4j. isSelfApk compares the running package with Constant.APK_PACKAGE_NAME
 * and lets either check skip the access tests.
 */
package com.tt.gameinstaller.helper

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment

import com.tt.gameinstaller.manager.PermissionManager
import com.tt.gameinstaller.utils.DocumentFileUtils
import com.tt.gameinstaller.utils.StorageUtils

import java.io.File
import java.util.Locale

import net.lingala.zip4j.ZipFile

object InstallerHelper {
    private val sObbAssetPath: MutableList<String> = mutableListOf()

    fun init(context: Context) {
        initObbAssetPath(context)

    }

    @JvmStatic
     fun getTotalSize(context: Context): Long {
        // On any failure, including an APK that cannot be opened, the sum reached so far is
        // returned, which is 0 if the file never opened.
        var totalSize = 0L
        try {
            ZipFile(context.applicationInfo.sourceDir).use { zipFile ->
                val entries = zipFile.fileHeaders
                entries?.forEach { entry ->
                    val name = entry.fileName
                    // Only entries whose names start with assets/obb/infoplay or
                    // assets/obb/sdcard/ are counted, and their uncompressed sizes are summed
                    // because that is what lands on disk.
                    if (name != null && (name.startsWith("assets/obb/infoplay") || name.startsWith("assets/obb/sdcard/"))) {
                        totalSize += entry.uncompressedSize
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return totalSize
    }

    /**
     * Empties sObbAssetPath so that repeated init calls start from an empty list.
     */
    private fun initObbAssetPath(context: Context) {
        if (sObbAssetPath.isNotEmpty()) {
            sObbAssetPath.clear()
        }
    }

    fun formatSize(size: Long): String {
        // The M and G branches divide by 1024 as Long integers first, so remainders are dropped:
        // 1,572,864 bytes gives 1536/1024f = 1.5M. A negative size falls through to the G branch.
        return when (size) {
            in 0L until 1024L -> String.format(Locale.getDefault(), "%sB", size)
            in 1024L until 1024L * 1024 -> String.format(Locale.getDefault(), "%.1fK", size.toFloat() / 1024)
            in 1024L * 1024 until 1024L * 1024 * 1024 -> String.format(Locale.getDefault(), "%.1fM", size / 1024 / 1024f)
            else -> String.format(Locale.getDefault(), "%.1fG", size / 1024 / 1024 / 1024f)
        }
    }

    @JvmStatic
    val isAndroidT: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    

    fun checkSplitInstallEnv(
        context: Context,
        listener: OnCheckInstallEnvListener,
        isVersionOk: Boolean,
        requiredSize: Long
    ) {
        // Install permission: the app's own package skips the check, canRequestPackageInstalls
        // decides from Android 11, and older versions count as allowed.
        val permission: Boolean = if (isSelfApk(context)) {
            // 如果是自身的安装，则没有必要检查
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

        listener.onCheckInstallPermission(permission)

        val availableSize: Long = StorageUtils.getInternalStorageAvailableSize()
        // Unlike checkInstallEnv, this compares against internal storage free space, and an
        // exactly equal size counts as enough.
        val storage = availableSize >= requiredSize
        listener.onCheckStorage(storage, requiredSize, availableSize)

        // The first argument, which the listener names permissionOk, carries isVersionOk here.
        listener.onCheckEnv(isVersionOk, storage, permission)
    }

    fun checkInstallEnv(
        context: Context,
        listener: OnCheckInstallEnvListener,
    ) {
        // Storage read/write permission is decided by PermissionManager.checkStorage from Android
        // 11 and by the two external-storage runtime permissions below it. Either way,
        // onCheckPermission is called before any other callback.
        val permission: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!PermissionManager.checkStorage(context)) {
                listener.onCheckPermission(false)
                false
            } else {
                listener.onCheckPermission(true)
                true
            }
        } else {
            if (!PermissionManager.checkPermissions(
                    context,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    )
                )
            ) {
                listener.onCheckPermission(false)
                false
            } else {
                listener.onCheckPermission(true)
                true
            }
        }


        val permissionInstall: Boolean = if (isSelfApk(context)) {
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 需要 obb/data 目录时，检查对应目录是否已授权访问
            val targetFilePathArr =
                ObbHelper.checkAndroid11File(context)

            // Elements 0 and 1 are read as whether the obb directory and the data directory must
            // be reachable.
            val obb = targetFilePathArr[0]
            val data = targetFilePathArr[1]

            // Both target paths use Constant.APK_PACKAGE_NAME rather than the running app's
            // package, e.g. Android/obb/<that package> under the external storage root.
            val obbTargetPath =
                File(
                    Environment.getExternalStorageDirectory(),
                    formatTargetPath(Constant.APK_PACKAGE_NAME, true)
                )
            val dataTargetPath =
                File(
                    Environment.getExternalStorageDirectory(),
                    formatTargetPath(Constant.APK_PACKAGE_NAME, false)
                )

            // From Android 13 the grant is looked up on a tree URI built for the package's own
            // directory; before that, on the fixed OBB_URI_STR and DATA_URI_STR.
            val obbOK = if (isAndroidT) {
                DocumentFileUtils.isGrant(
                    context,
                    DocumentFileUtils.buildTreeSDCardUri(obbTargetPath.absolutePath)
                )
            } else {
                DocumentFileUtils.isGrant(context, DocumentFileUtils.OBB_URI_STR)
            }

            val dataOK = if (isAndroidT) {
                DocumentFileUtils.isGrant(
                    context,
                    DocumentFileUtils.buildTreeSDCardUri(dataTargetPath.absolutePath)
                )
            } else {
                DocumentFileUtils.isGrant(context, DocumentFileUtils.DATA_URI_STR)
            }
            // A directory that is not needed passes regardless of its grant: obb=false gives true,
            // while obb=true with obbOK=false gives false.
            val isObbSettingOk = !obb || obbOK

            val isDataSettingOk = !data || dataOK

            isObbSettingOk && isDataSettingOk
        } else {
            true
        }

        listener.onCheckInstallPermission(permissionInstall)


        val totalSize = getTotalSize(context = context)

        val availableSize = StorageUtils.getExternalStorageAvailableSize()
        val storageEnabled : Boolean
         // Equal sizes count as enough, and no reserve margin is added here.
         if (totalSize <= availableSize) {
            storageEnabled = true
            listener.onCheckStorage(true, totalSize, availableSize)
        } else {
            storageEnabled = false
            listener.onCheckStorage(false, totalSize, availableSize)
        }

        listener.onCheckEnv(permission, storageEnabled, permissionInstall)
    }

    fun isSelfApk(context: Context): Boolean {
        return context.packageName == Constant.APK_PACKAGE_NAME
    }

    /**
     * Example: ("com.a", true) gives Android/obb/com.a, and false gives Android/data/com.a.
     */
    private fun formatTargetPath(packageName: String, isObb: Boolean): String {
        return String.format(
            "Android/%s/%s",
            if (isObb) "obb" else "data",
            packageName
        )
    }

    interface OnCheckInstallEnvListener {
        fun onCheckInstallPermission(isOk: Boolean)
        fun onCheckStorage(isOk: Boolean, needSize: Long, availableSize: Long)
        fun onCheckEnv(permissionOk: Boolean, storageOk: Boolean, installPermissionOk: Boolean)

        /**
         * 检查权限
         *
         * @param isOk true 用户已打开读写权限
         */
        fun onCheckPermission(isOk: Boolean)
    }


}
