/*
 * Checks how AssetsManager turns the bundled package-info assets into game info objects, and how
 * its private size parser reads size texts. The first and third tests read the real assets through
 * the Robolectric context. The second test calls the private parseSizeToBytes by reflection, so
 * renaming that method or changing its single String parameter breaks the test.
 */
package com.tt.gameinstaller.manager

import com.tt.gameinstaller.TestSystem.context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AssetsManagerTest {

    @Test
    fun loadGameInfoReadsEachFieldOfThePkgInfoLine() {
        val info = AssetsManager.loadGameInfo(context)!!
        assertEquals("分包游戏", info.name)
        assertEquals("com.example.splitgame", info.packageName)
        assertEquals("2.0.1", info.version)
        assertEquals(3, info.versionCode)
        // 12m is expected as 12 × 1024 × 1024 = 12,582,912 bytes, while displaySize keeps the text
        // as written.
        assertEquals(12L * 1024 * 1024, info.size)
        assertEquals("12m", info.displaySize)
        assertEquals("21", info.minSdkInfo)
        assertEquals("host.apk", info.hostApkName)
        assertEquals("com.example.host", info.hostPackageName)
    }

    @Test
    fun sizeTextsInGigabytesMegabytesOrNoUnit() {
        fun bytes(text: String): Long = ReflectionHelpers.callInstanceMethod(
            AssetsManager, "parseSizeToBytes", ClassParameter.from(String::class.java, text))
        // 1.5G is 1.5 × 1024 MiB = 1536 MiB; the next line shows that surrounding spaces and a
        // lowercase unit are accepted.
        assertEquals(1536L * 1024 * 1024, bytes("1.5G"))
        assertEquals(11L * 1024 * 1024, bytes(" 11m "))
        // Per these expectations, a k unit and an unparsable number both give 0 rather than
        // throwing.
        assertEquals(0L, bytes("300k"))
        assertEquals(0L, bytes("xm"))
    }

    @Test
    fun loadNormalInfoKeepsTheGameApkField() {
        val info = AssetsManager.loadNormalInfo(context)!!
        assertEquals("game.apk", info.gameApkName)
        assertEquals("com.example.multigame", info.packageName)
        assertEquals("20m", info.displaySize)
    }
}
