/*
 * Receives PackageInstaller session status broadcasts and turns them into app events. A success or
 * a failure message goes to EventBus as an InstallMsg, while a session that needs the user's
 * confirmation is handed to CallbackActivity. Broadcasts with any other action are ignored.
 */
package com.tt.gameinstaller.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.tt.gameinstaller.bean.InstallMsg
import com.tt.gameinstaller.helper.SplitApkHelper
import com.tt.gameinstaller.ui.CallbackActivity
import com.tt.gameinstaller.utils.EventBus

class InstallerStateReceiver : BroadcastReceiver() {
    /**
     * Maps a failure status to a user-facing reason; unknown codes, including the -999 used when
     * the extra is missing, get the generic failure text.
     */
    private fun statusMessage(status: Int): String {
        return when (status) {
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "安装受阻(相关权限是否开启)"
            PackageInstaller.STATUS_FAILURE_ABORTED -> "安装被中断(用户取消或者系统强制终止)"
            PackageInstaller.STATUS_FAILURE_INVALID -> "此安装包不可用(安装包是否损坏)"
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "安装冲突(是否已经安装了同样包名的应用)"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "手机内存空间不足"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "该手机无法安装此包(最低系统版本要求是否符合)"
            else -> "安装失败"
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.e("InstallerStateReceiver", "onReceive: " + intent.action)
        if (intent.action != SplitApkHelper.ACTION_INSTALL_INFO) {
            return
        }
        Log.e(
            "InstallerStateReceiver",
            "status=" + intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999) + ", pkg=" + intent.getStringExtra(
                PackageInstaller.EXTRA_PACKAGE_NAME
            ) + ", msg=" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        )
        // -999 matches no PackageInstaller status, so a broadcast without a status ends in the
        // failure branch.
        val status: Int = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val sessionId: Int = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, PackageInstaller.SessionInfo.INVALID_ID)
        // A missing package name becomes an empty string, so InstallMsg always gets a non-null
        // name.
        val packageName: String = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) ?: ""
        val otherPackageName: String? = intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME)
        val confirmationIntent: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> EventBus.post(InstallMsg(1, packageName, "安装成功"))
            // The system wants user approval; start does nothing when the confirmation intent is
            // null, so such a broadcast then posts no event.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> CallbackActivity.start(
                context, sessionId,
                confirmationIntent
            )

            else -> {
                val message: String = statusMessage(status)
                // Code 2 marks failure here, against 1 for success above.
                EventBus.post(InstallMsg(2, packageName, message))
            }
        }
    }
}
