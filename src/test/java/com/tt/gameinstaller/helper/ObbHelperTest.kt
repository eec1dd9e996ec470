package com.tt.gameinstaller.helper

import android.os.Environment
import com.tt.gameinstaller.TestSystem
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.bean.GameInfo
import com.tt.gameinstaller.helper.InstallChecker.CheckResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObbHelperTest {
    private val game = "com.example.obbgame"
    private var copied: String? = null
    private fun asset(path: String) = context.assets.open(path).use { it.readBytes() }

    @Test
    fun findsTheObbAndDataEntriesOfTheAppsOwnApk() {
        assertArrayEquals(booleanArrayOf(true, true), ObbHelper.checkAndroid11File(context))
        assertEquals(setOf("main.1.$game.obb", "config.txt", "own.txt"), ObbHelper.getOBBFiles(context).keys)
    }

    @Test
    fun totalSizeCountsTheInfoApkAndTheSdcardTree() {
        val expected = listOf("obb/infoplay", "obb/sdcard/Android/obb/$game/main.1.$game.obb",
            "obb/sdcard/Android/data/$game/files/config.txt",
            "obb/sdcard/Android/data/com.tt.gameinstaller/files/own.txt").sumOf { asset(it).size.toLong() }
        assertEquals(expected, InstallerHelper.getTotalSize(context))
    }

    @Test
    fun formatSizeBands() {
        assertEquals("1023B", InstallerHelper.formatSize(1023))
        assertEquals("1.0K", InstallerHelper.formatSize(1024))
        assertEquals("1.5M", InstallerHelper.formatSize(1536L * 1024))
        assertEquals("2.0G", InstallerHelper.formatSize(2L * 1024 * 1024 * 1024))
    }

    @Test
    fun copyPutsEntriesUnderExternalStorageAndTheAppsOwnDataUnderItsFilesFolder() {
        val external = Environment.getExternalStorageDirectory()
        // A longer file left by an earlier copy.
        File(external, "Android/data/$game/files/config.txt").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4096) { 'x'.code.toByte() })
        ObbHelper.getInstance().setOnCopyProgressListener(object : ObbHelper.OnCopyProgressListener {
            override fun onCopyProgress(current: Long, total: Long) {}
            override fun onCopyEnd(infoPath: String?) { copied = infoPath }
            override fun onCopyFail() {}
            override fun onCopyStart(totalSize: Long) {}
        }).startCopy(context, false)
        TestSystem.waitUntil("copy end") { copied != null }

        assertArrayEquals(asset("obb/sdcard/Android/data/$game/files/config.txt"),
            File(external, "Android/data/$game/files/config.txt").readBytes())
        val ownData = context.getExternalFilesDir("files")!!.parentFile!!.parentFile!!
        assertArrayEquals(asset("obb/sdcard/Android/data/com.tt.gameinstaller/files/own.txt"),
            File(ownData, "files/own.txt").readBytes())
        assertArrayEquals(asset("obb/infoplay"), File(copied!!).readBytes())
    }

    @Test
    fun performCheckOrdersStorageThenInstalledVersion() {
        val info = GameInfo("g", game, "1.5.0", 5, 10L * 1024 * 1024, "", null, null, "", "")
        TestSystem.freeSpace(Environment.getExternalStorageDirectory(), 400L * 1024 * 1024)
        assertEquals(CheckResult.STORAGE_INSUFFICIENT, InstallChecker.performCheck(context, info))
        TestSystem.freeSpace(Environment.getExternalStorageDirectory(), 1024L * 1024 * 1024)
        assertEquals(CheckResult.NOT_INSTALLED, InstallChecker.performCheck(context, info))
        TestSystem.installPackage(game, 4)
        assertEquals(CheckResult.UPDATE_AVAILABLE, InstallChecker.performCheck(context, info))
        TestSystem.installPackage(game, 5)
        assertEquals(CheckResult.ALREADY_LATEST, InstallChecker.performCheck(context, info))
    }
}
