package com.tt.gameinstaller

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.tt.gameinstaller.ui.StartActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Starts the app in its host (Robolectric): StartActivity with what the assets hold, then the
 * screen it opens, and prints that screen's texts and button. Asserts nothing; run with
 * `mvn -B test -Pstart` (left out of the default test run).
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {

    @Test
    fun start() {
        // What any device has: the primary external volume, and its disks' free space (here the
        // free space of the disk this run writes to).
        ShadowEnvironment.addExternalDir("emulated")
        val free = TestSystem.context.filesDir.usableSpace
        for (dir in listOf(Environment.getDataDirectory(), Environment.getExternalStorageDirectory())) {
            TestSystem.freeSpace(dir, free)
        }
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val next = shadowOf(start).nextStartedActivity
        if (next == null) {
            println("== StartActivity finished: no game in assets (aab/, obb/ or normal/) ==")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${screenClass.simpleName} ==")
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is Button) {
            println("[按钮] ${view.text}" + if (view.visibility == View.VISIBLE) "" else "（隐藏）")
            return
        }
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
