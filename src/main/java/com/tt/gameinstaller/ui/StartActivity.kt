/*
 * Launch screen that picks the installer screen by what the app ships in its assets, then closes
 * itself.
 */
package com.tt.gameinstaller.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class StartActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startFlow()
    }

    private fun startFlow() {
        // Checked in order: an aab folder with at least one .apk opens HomeActivity, else any obb
        // file opens MainActivity, else any file under normal opens MultiApkActivity.
        val aabAssets = assets.list("aab")?.filter { asset -> asset.endsWith(".apk", ignoreCase = true) }
        if (!aabAssets.isNullOrEmpty()) {
            startActivity(Intent(this, HomeActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
            return
        }

        val obbAssets = assets.list("obb")
        if (!obbAssets.isNullOrEmpty()) {
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
            return
        }

        val apkAssets = assets.list("normal")
        if (!apkAssets.isNullOrEmpty()) {
            startActivity(Intent(this, MultiApkActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // With none of the three folders populated, the app just closes without showing anything.
        finish()
    }
}
