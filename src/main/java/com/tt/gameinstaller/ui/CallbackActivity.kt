/*
 * Shows the system's install confirmation for a PackageInstaller session that is waiting on the
 * user. start wraps the confirmation intent in an extra and launches this activity in a new task.
 * onCreate forwards the intent only after checking that it resolves to a system app's activity.
 * The activity finishes as soon as that screen returns or cannot be started.
 */
package com.tt.gameinstaller.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class CallbackActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CONFIRMATION_INTENT = "confirmation_intent"

        @JvmStatic
        fun start(context: Context, sessionId: Int, confirmationIntent: Intent?) {
            if (confirmationIntent == null) {
                return
            }
            val intent = Intent(context, CallbackActivity::class.java)
            intent.putExtra(EXTRA_CONFIRMATION_INTENT, confirmationIntent)
            // Needed because start can be called from a broadcast receiver's context, which is not
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private const val REQUEST_CODE_CONFIRMATION = 322
    }

    /**
     * 真正开始安装逻辑
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val confirmationIntent: Intent? = intent.getParcelableExtra(EXTRA_CONFIRMATION_INTENT)
        // A missing extra or a target that fails the system check closes the activity without
        // launching anything.
        if (confirmationIntent == null || !pinToSystemActivity(confirmationIntent)) {
            finish()
            return
        }
        try {
            startActivityForResult(confirmationIntent, REQUEST_CODE_CONFIRMATION)
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    private fun pinToSystemActivity(target: Intent): Boolean {
        // Requires an activity from a system-flagged app, then makes the intent explicit to that
        // exact component and strips all URI grant flags, so the launch goes only there and passes
        // on no URI access.
        val info = target.resolveActivityInfo(packageManager, 0) ?: return false
        if (info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
            return false
        }
        target.component = ComponentName(info.packageName, info.name)
        target.removeFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CONFIRMATION) {
            finish()
        }
    }

}
