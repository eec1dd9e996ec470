/*
 * Saves the application context in a static field at process start so other code can reach it,
 * then starts Bugly crash reporting.
 */
package com.tt.gameinstaller

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

class App : Application() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context
    }

    override fun onCreate() {
        super.onCreate()
        // appContext is lateinit, so reading it before onCreate runs throws.
        appContext = applicationContext

        // 初始化Bugly SDK
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)
    }
}
