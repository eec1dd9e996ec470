/*
 * Reads this app's own package data through App.appContext and opens the system storage settings
 * screen. The version lookups start from -1 or an empty string, which is kept if the package
 * lookup throws NameNotFoundException. cleanStorage logs and swallows any failure to start the
 * settings activity.
 */
package com.tt.gameinstaller.utils

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.tt.gameinstaller.App
import android.content.Context

object SystemUtils {

    private const val TAG = "SystemUtils"

    /**
     * 打开存储清理页面
     */
    fun cleanStorage(context: Context) {
        try {
            val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            // The flag lets a non-Activity context, such as the application context, start the
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "cleanStorage: " + e.message)
        }
    }

    /**
     * 获取版本号
     */
    fun getAppVersionCode(): Int {
        var appVersionCode = -1
        try {
            val packageInfo: PackageInfo = App.appContext.packageManager.getPackageInfo(
                App.appContext.packageName, 0
            )
            // Above API 28 the long version code is read and narrowed to Int, which drops its
            // upper 32 bits.
            appVersionCode = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return appVersionCode
    }

    /**
     * 获取版本name
     */
    fun getAppVersionName(): String {
        var appVersionName = ""
        try {
            val packageInfo: PackageInfo = App.appContext.packageManager.getPackageInfo(
                App.appContext.packageName, 0
            )
            appVersionName = packageInfo.versionName ?: ""
            // A non-empty name gets a V prefix, e.g. "1.2.0" becomes "V1.2.0"; a null or empty
            // name stays empty.
            if (!appVersionName.isNullOrEmpty()) appVersionName = "V$appVersionName"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return appVersionName
    }

    /**
     * 获取 包名（去掉 ".gameinstaller" 后缀）
     */
    fun getAppPackageName():String{
        var appPackageName = ""
        try {
            appPackageName = App.appContext.packageName
            // Every occurrence is removed, not just a trailing one: "com.tt.gameinstaller" becomes
            // "com.tt".
            appPackageName = appPackageName.replace(".gameinstaller","")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return appPackageName
    }
}
