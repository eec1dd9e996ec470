package com.tt.gameinstaller.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.tt.gameinstaller.bean.InstallMsg
import com.tt.gameinstaller.receiver.InstallerStateReceiver
import com.tt.gameinstaller.utils.EventBus
import com.tt.gameinstaller.utils.IOUtilsK
import java.util.concurrent.Executors

/**
 * Installs APKs bundled in assets through PackageInstaller sessions. Each session's status is
 * delivered by the system to InstallerStateReceiver with the action it listens for.
 */
class SplitApkHelper private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SplitApkHelper"
        const val ACTION_INSTALL_INFO = "action_sai_install_info"

        @Volatile
        private var sInstance: SplitApkHelper? = null

        fun getInstance(context: Context): SplitApkHelper {
            return sInstance ?: synchronized(SplitApkHelper::class.java) {
                sInstance ?: SplitApkHelper(context.applicationContext).also { sInstance = it }
            }
        }
    }

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * 将 assets/aab/ 下除 skipApkName（宿主 APK）外的全部 APK 作为一次 split 安装提交
     */
    fun installFromAssets(skipApkName: String?) {
        val names = context.assets.list("aab").orEmpty()
            .filter { it.endsWith(".apk", ignoreCase = true) && it != skipApkName }
            .sorted()
        install(names.map { "aab/$it" })
    }

    /**
     * 安装 dir（如 "assets/normal/"）下的单个 APK
     */
    fun installNormalFromAssets(apkName: String, dir: String = "assets/normal/") {
        install(listOf(dir.removePrefix("assets/") + apkName))
    }

    private fun install(assetPaths: List<String>) {
        executor.execute {
            try {
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    for (path in assetPaths) {
                        context.assets.open(path).use { input ->
                            session.openWrite(path.substringAfterLast('/'), 0, -1).use { output ->
                                IOUtilsK.copy(input, output)
                                session.fsync(output)
                            }
                        }
                    }
                    val intent = Intent(context, InstallerStateReceiver::class.java).setAction(ACTION_INSTALL_INFO)
                    // The system fills in the status extras, so the intent must stay mutable.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                    session.commit(pendingIntent.intentSender)
                }
            } catch (e: Exception) {
                Log.e(TAG, "install $assetPaths failed", e)
                EventBus.post(InstallMsg(2, Constant.APK_PACKAGE_NAME, "安装失败：${e.message}"))
            }
        }
    }
}
