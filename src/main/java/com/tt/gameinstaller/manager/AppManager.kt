package com.tt.gameinstaller.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import com.tt.gameinstaller.App
import com.tt.gameinstaller.bean.UpdateInfo
import com.tt.gameinstaller.utils.IOUtilsK
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

object AppManager {
    private const val TAG = "AppManager"
    private val mClient = OkHttpClient()

    /**
     * 通过 FileProvider 把 APK 交给系统安装器
     */
    fun installApp(context: Context, apkFile: File) {
        val uri: Uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    fun openApp(context: Context, packageName: String) {
        IOUtilsK.launchApp(context, packageName)
    }

    /**
     * 打开系统卸载界面
     */
    fun uninstallApp(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * 在后台线程下载新版本 APK 到缓存目录，完成后交给系统安装
     */
    fun downloadApp(updateInfo: UpdateInfo?) {
        val url = updateInfo?.url
        if (url.isNullOrEmpty()) return
        val context = App.appContext
        Thread {
            try {
                val request = Request.Builder().url(url).get().build()
                mClient.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        Log.e(TAG, "downloadApp failed. Code: ${response.code}")
                        return@Thread
                    }
                    val apkFile = File(context.cacheDir, "update.apk")
                    body.byteStream().use { input ->
                        FileOutputStream(apkFile).use { output -> IOUtilsK.copy(input, output) }
                    }
                    Handler(Looper.getMainLooper()).post { installApp(context, apkFile) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "downloadApp error: ${e.message}")
            }
        }.start()
    }
}
