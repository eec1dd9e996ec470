/*
 * Checks and requests the storage access the installer needs, and whether the app may install
 * packages. On Android 11 and later, storage means all-files access. That is granted on a settings
 * screen, and its outcome comes back through onActivityResult with REQUEST_MANAGE_STORAGE. On
 * earlier versions it is the WRITE_EXTERNAL_STORAGE runtime prompt, whose outcome comes back
 * through onRequestPermissionsResult. Callers should recheck with checkStorage after either path
 * returns.
 */
package com.tt.gameinstaller.manager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionManager {
    /**
     * Request codes let the calling activity tell which screen or prompt a result belongs to.
     */
    const val REQUEST_PERMISSION_SETTING: Int = 10000
    const val REQUEST_STORAGE_PERMISSION: Int = 1001
    const val REQUEST_MANAGE_STORAGE: Int = 1002

    private fun hasStoragePermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 检查 "所有文件访问" 权限
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Returns false at the first permission not granted; an empty array yields true.
     */
    fun checkPermissions(context: Context, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun checkStorage(context: Context): Boolean {
        return hasStoragePermission(context)
    }

    /**
     * Nothing is returned; the outcome reaches the caller only through its result callbacks, keyed
     * by the codes above.
     */
    fun requestStoragePermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                val uri = Uri.parse("package:" + activity.packageName)
                intent.data = uri
                activity.startActivityForResult(intent, REQUEST_MANAGE_STORAGE)
            } catch (e: Exception) {
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                activity.startActivityForResult(intent, REQUEST_MANAGE_STORAGE)
            }
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSION
            )
        }
    }


    /**
     * True only for the pre-Android-11 storage request with its first result granted; an empty
     * grantResults gives false, and the permissions array is not read.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    /**
     * 只做拦截提示
     */
    private fun showPermissionsDialog(activity: Activity, permissionTip: String) {
        showPermissionsDialog(
            activity, permissionTip,
            View.OnClickListener { v -> startSettings(activity) },
            View.OnClickListener { v -> })
    }

    fun showPermissionsDialog(
        activity: Activity?,
        permissionTip: String?,
        sureClickListener: View.OnClickListener?,
        cancelClickListener: View.OnClickListener?
    ) {
        var tip = permissionTip
        // A null or empty tip falls back to the default message.
        if (TextUtils.isEmpty(tip)) {
            tip = "当前应用需开此权限才可使用。请点击确定按钮进行权限授权！"
        }
        // The dialog cannot be dismissed by back or outside touch, so one of the two buttons
        // always ends it; each listener receives a null View.
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(tip)
            .setCancelable(false)
            .setNegativeButton(
                "取消"
            ) { dialog, which ->
                cancelClickListener?.onClick(null)
            }
            .setPositiveButton(
                "确定"
            ) { dialog, which ->
                sureClickListener?.onClick(null)
            }
            .show()
    }

    /**
     * The result arrives with REQUEST_PERMISSION_SETTING, and the caller must recheck permissions
     * itself.
     */
    fun startSettings(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.parse("package:" + activity.packageName)
        intent.data = uri
        activity.startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
    }

    fun canRequestPackageInstalls(context: Context): Boolean {
        // Below API 26 this PackageManager check does not exist, so installs are reported as
        // allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }
}
