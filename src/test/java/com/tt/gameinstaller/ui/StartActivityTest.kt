/*
 * Checks that StartActivity starts HomeActivity and finishes itself. HomeActivity is then built
 * from that same recorded intent, and its label shows the version 2.0.1.
 */
package com.tt.gameinstaller.ui

import android.os.Looper
import android.widget.TextView
import com.tt.gameinstaller.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun aabAssetsOpenHomeActivityShowingPkgInfoVersion() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val next = shadowOf(start).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(start.isFinishing)

        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        // Runs work posted to the main thread, such as setting the label, before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("版本：2.0.1", home.findViewById<TextView>(R.id.gameVersion).text.toString())
    }
}
