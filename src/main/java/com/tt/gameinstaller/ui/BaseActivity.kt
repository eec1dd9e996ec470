/*
 * Base for screens that build their views and then check for an app update. Subclasses supply
 * initView, which runs before the check. A response whose code is 1 passes its data to
 * AppManager.downloadApp.
 */
package com.tt.gameinstaller.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.fastjson.JSON
import com.tt.gameinstaller.bean.UpdateVersionInfo
import com.tt.gameinstaller.helper.Constant
import com.tt.gameinstaller.manager.AppManager
import com.tt.gameinstaller.service.ConfigService
import android.util.Log
import io.reactivex.internal.observers.BlockingBaseObserver

abstract class BaseActivity : AppCompatActivity() {
    abstract fun initView()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        checkVersion()
    }

    private fun checkVersion() {
        // An empty check URL turns the update check off entirely.
        if (Constant.CHECK_VERSION.isEmpty()) {
            return
        }
        ConfigService.instance.getApkVersion().subscribe(object : BlockingBaseObserver<String>() {
            override fun onError(e: Throwable) {
                Log.e("checkVersion", "onError: ${e.message}")
            }

            // Runs on the main thread because getApkVersion observes there.
            override fun onNext(result: String) {
                try {
                    // Malformed JSON throws and is caught below, so a bad response only logs a
                    // stack trace.
                    val updateVersionInfo: UpdateVersionInfo = JSON.parseObject(result, UpdateVersionInfo::class.java)
                    if (updateVersionInfo.code == 1) {
                        Log.i("checkVersion", "checkVersion:${updateVersionInfo.data?.url}")
                        AppManager.downloadApp(updateVersionInfo.data)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

}
