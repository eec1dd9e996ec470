/*
 * Drives MultiApkActivity, which installs game.apk and then extra_a.apk and extra_b.apk, each in
 * its own PackageInstaller session and one at a time. It skips packages that are already
 * installed, and once all are in it offers to open the game. RecordingSession records each
 * commit's APK names, and installs plays the system's part for one session. The tests cover the
 * full order, a skipped extra, a failed session and its retry, low space, a missing
 * unknown-sources grant and unreadable package info.
 */
package com.tt.gameinstaller.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.tt.gameinstaller.R
import com.tt.gameinstaller.RecordingSession
import com.tt.gameinstaller.TestSystem
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.TestSystem.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class MultiApkActivityTest {
    private val game = "com.example.multigame"
    private lateinit var controller: ActivityController<MultiApkActivity>
    private val screen get() = controller.get()

    @Before
    fun setUp() {
        TestSystem.reset()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        TestSystem.freeSpace(Environment.getDataDirectory(), 100L * 1024 * 1024)
    }

    @After
    fun tearDown() = controller.pause().stop().destroy().let { }

    private fun launch() {
        controller = Robolectric.buildActivity(MultiApkActivity::class.java).setup()
        idle()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun click() = screen.findViewById<View>(R.id.btnInstall).performClick()

    /** Waits for the next session, then plays the system: the package is installed and reported. */
    private fun installs(apk: String, pkg: String, session: Int) {
        // session is the 1-based count expected after this commit, so committed[session - 1] is
        // the session just made.
        TestSystem.waitUntil("$apk session") { RecordingSession.committed.size == session }
        assertEquals(listOf(apk), RecordingSession.committed[session - 1])
        TestSystem.installPackage(pkg, 1)
        // The success status names the session number as well as the package.
        TestSystem.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, pkg, session)
    }

    @Test
    fun installsTheGameThenEachExtraOnceThenOpensIt() {
        launch()
        assertEquals("版本：1.2.0", text(R.id.gameVersion))
        assertEquals("大小：20m", text(R.id.gameSize))
        assertEquals("开始安装", text(R.id.btnInstall))
        click()
        assertEquals("安装中…", text(R.id.btnInstall))
        installs("game.apk", game, 1)
        installs("extra_a.apk", "com.example.extra.a", 2)
        installs("extra_b.apk", "com.example.extra.b", 3)
        // A short sleep and an idle let the last status settle before checking that no fourth
        // session started.
        Thread.sleep(100)
        idle()
        assertEquals(3, RecordingSession.committed.size)
        assertEquals("打开游戏", text(R.id.btnInstall))

        val launcher = TestSystem.addLauncher(game)
        click()
        assertEquals(launcher, shadowOf(screen).nextStartedActivity.component)
    }

    @Test
    fun anExtraAlreadyInstalledIsSkipped() {
        // With extra.a already installed, the order shrinks to game.apk then extra_b.apk, as
        // sessions 1 and 2.
        TestSystem.installPackage("com.example.extra.a", 1)
        launch()
        click()
        installs("game.apk", game, 1)
        installs("extra_b.apk", "com.example.extra.b", 2)
        assertEquals("打开游戏", text(R.id.btnInstall))
    }

    @Test
    fun aFailureShowsItsMessageAndTheButtonWorksAgain() {
        launch()
        click()
        TestSystem.waitUntil("game session") { RecordingSession.committed.size == 1 }
        // An aborted session shows the interruption message and resets the button; a second tap
        // commits a new game session as number 2.
        TestSystem.sendInstallStatus(PackageInstaller.STATUS_FAILURE_ABORTED, game)
        assertEquals("安装被中断(用户取消或者系统强制终止)", text(R.id.progressDetail))
        assertEquals("开始安装", text(R.id.btnInstall))
        click()
        TestSystem.waitUntil("second game session") { RecordingSession.committed.size == 2 }
    }

    @Test
    fun tooLittleSpaceAsksToCleanStorageForExtrasButTheGameStillOpens() {
        // Game and extra_a are installed and only 1 MiB is free; the tap asks to clean storage,
        // yet extra_b's session still goes through and the game opens.
        for (pkg in listOf(game, "com.example.extra.a")) TestSystem.installPackage(pkg, 1)
        TestSystem.freeSpace(Environment.getDataDirectory(), 1024L * 1024)
        launch() // extra_b's install starts on resume
        click()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        installs("extra_b.apk", "com.example.extra.b", 1)
        val launcher = TestSystem.addLauncher(game)
        click()
        assertEquals(launcher, shadowOf(screen).nextStartedActivity.component)
    }

    @Test
    fun withoutUnknownAppsGrantAnExtraGoesOnAfterReturnAndARefusalLeavesTheButtonWorking() {
        val pm = shadowOf(context.packageManager)
        pm.setCanRequestPackageInstalls(false)
        // The game is installed and the grant is withheld, so the install of extra_a on resume
        // opens settings at once.
        TestSystem.installPackage(game, 1)
        launch() // the first extra's install asks for the grant on resume
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)
        controller.pause().resume() // refused: the button works again and settings do not reopen
        assertEquals("开始安装", text(R.id.btnInstall))
        assertNull(shadowOf(screen).nextStartedActivity)
        click()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivity.action)
        pm.setCanRequestPackageInstalls(true)
        controller.pause().resume()
        installs("extra_a.apk", "com.example.extra.a", 1)
    }

    @Test
    fun unreadableGameInfoLeavesTheScreenWithNothingToInstall() {
        // Empty package info leaves nothing to install, so the install button is hidden.
        TestSystem.overlayAssets("normal/pkgInfo.txt" to "")
        launch()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnInstall).visibility)
    }
}
