/*
 * Drives HomeActivity, which installs a split game as one PackageInstaller session and then the
 * host APK named in the package info. RecordingSession shadows the sessions, so the APK names of
 * each commit are recorded. TestSystem plays the system side: it installs packages, sends install
 * statuses, sets free space and overlays assets. The tests cover the fresh install order, a game
 * with no host, failure and pending-confirmation statuses, the unknown-sources grant, the update
 * and open states, and the low-space dialog. MinimumAndroidTest, in the same file, checks how the
 * private parseRequiredApiLevel turns minimum-system texts into API levels.
 */
package com.tt.gameinstaller.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import android.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingSession::class])
class HomeActivityTest {
    private val game = "com.example.splitgame"
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()

    @Before
    fun setUp() {
        TestSystem.reset()
        // Grants install-unknown-apps by default; one test takes it away.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // 100 MiB free on the data partition, well above the 12m game.
        TestSystem.freeSpace(Environment.getDataDirectory(), 100L * 1024 * 1024)
    }

    @After
    fun tearDown() {
        // Only tests that launch set controller; the two confirmation tests build CallbackActivity
        // instead.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    private fun launch() {
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Lets start-up work posted to the main looper finish before any assertion.
        idle()
    }

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
    private fun row(id: Int) = home.findViewById<View>(id)
    /**
     * A row counts as passed when its check icon is visible.
     */
    private fun passed(row: View) = row.findViewById<View>(R.id.iconCheck).visibility == View.VISIBLE

    @Test
    fun installsGameAsOneSplitSessionThenTheHostApk() {
        launch()
        assertEquals("版本：2.0.1", text(R.id.gameVersion))
        assertEquals("大小：12m", text(R.id.gameSize))
        assertTrue(passed(row(R.id.checkPermission)))
        assertTrue(passed(row(R.id.checkStorage)))
        assertEquals("开始安装", text(R.id.btnInstall))

        home.findViewById<View>(R.id.btnInstall).performClick()
        TestSystem.waitUntil("game session") { RecordingSession.committed.size == 1 }
        // The base APK and its ABI split go in one session, in this order.
        assertEquals(listOf("base.apk", "split_config.arm64_v8a.apk"), RecordingSession.committed[0])
        assertEquals("安装中…", text(R.id.btnInstall))

        // Installs version 3, the versionCode in the package info, before reporting success.
        TestSystem.installPackage(game, 3)
        TestSystem.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, game)
        assertEquals("游戏已安装", text(R.id.progressDetail))
        // The host install starts only after the game's success, as a second session holding
        // host.apk alone.
        TestSystem.waitUntil("host session") { RecordingSession.committed.size == 2 }
        assertEquals(listOf("host.apk"), RecordingSession.committed[1])
        assertEquals("打开游戏", text(R.id.btnInstall))
    }

    @Test
    fun gameWithoutHostIsInstalledOnceAndOpens() {
        // A package-info line with no host fields, so the flow ends after the game.
        TestSystem.overlayAssets("aab/pkgInfo.txt" to
            "appName:独行,packageName:com.example.solo,versionName:3.0,versionCode:3,size:1m,minSdkInfo:21")
        launch()
        home.findViewById<View>(R.id.btnInstall).performClick()
        TestSystem.waitUntil("game session") { RecordingSession.committed.size == 1 }
        TestSystem.installPackage("com.example.solo", 3)
        TestSystem.sendInstallStatus(PackageInstaller.STATUS_SUCCESS, "com.example.solo")
        // Pausing and resuming stands in for returning from the system installer, which makes the
        // activity check the installed state again.
        controller.pause().resume()
        // Lets pending installer work finish before the checks that no host session followed.
        TestSystem.finishInstallerWork()
        assertEquals("游戏已安装", text(R.id.progressDetail))
        assertEquals("打开游戏", text(R.id.btnInstall))
        assertEquals(1, RecordingSession.committed.size)
        // Only one session was ever created, not just committed.
        assertEquals(1, context.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun failureStatusShowsItsMessageAndManualInstall() {
        launch()
        home.findViewById<View>(R.id.btnInstall).performClick()
        // The failure arrives without waiting for a commit; a storage failure shows its own
        // message and switches the button to manual install.
        TestSystem.sendInstallStatus(PackageInstaller.STATUS_FAILURE_STORAGE, game)
        assertEquals("手机内存空间不足", text(R.id.progressDetail))
        assertEquals("手动安装", text(R.id.btnInstall))
    }

    @Test
    fun pendingUserActionOpensTheSystemConfirmationThroughCallbackActivity() {
        // A confirmation intent that resolves to a package installer flagged as a system app.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        val system = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.android.packageinstaller"
                name = "com.android.packageinstaller.InstallStart"
                applicationInfo = ApplicationInfo().apply { flags = ApplicationInfo.FLAG_SYSTEM }
            }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(confirm, system)

        // The pending status carries the confirmation in EXTRA_INTENT; the receiver starts
        // CallbackActivity from the application context.
        TestSystem.sendInstallStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, game) {
            putExtra(Intent.EXTRA_INTENT, confirm)
        }
        val callback = shadowOf(TestSystem.context as android.app.Application).nextStartedActivity
        assertEquals(CallbackActivity::class.java.name, callback.component?.className)
        // Running CallbackActivity with that same intent shows that it forwards to the resolved
        // system component.
        val activity = Robolectric.buildActivity(CallbackActivity::class.java, callback).setup().get()
        assertEquals(
            ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"),
            shadowOf(activity).nextStartedActivity.component
        )
    }

    @Test
    fun confirmationFromANonSystemAppIsNotStarted() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Resolves the confirmation to an app without FLAG_SYSTEM; CallbackActivity, given it
        // under "confirmation_intent", starts nothing and finishes.
        val other = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.evil"
                name = "com.evil.Fake"
                applicationInfo = ApplicationInfo()
            }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(confirm, other)
        val intent = Intent(context, CallbackActivity::class.java).putExtra("confirmation_intent", confirm)
        val activity = Robolectric.buildActivity(CallbackActivity::class.java, intent).setup().get()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutUnknownAppsGrantSettingsOpenAndTheInstallGoesOnAfterReturn() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        launch()
        home.findViewById<View>(R.id.btnInstall).performClick()
        // The tap opens the unknown-sources setting, and no session is committed until the grant
        // is given.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(home).nextStartedActivity.action)
        assertTrue(RecordingSession.committed.isEmpty())

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Coming back from settings with the grant given continues the install without a new tap.
        controller.pause().resume()
        TestSystem.waitUntil("game session") { RecordingSession.committed.size == 1 }
    }

    @Test
    fun olderInstalledVersionOffersUpdate() {
        // Version 2 is below the packaged versionCode 3, so the button offers an update.
        TestSystem.installPackage(game, 2)
        TestSystem.installPackage("com.example.host", 1)
        launch()
        assertEquals("更新", text(R.id.btnInstall))
        home.findViewById<View>(R.id.btnInstall).performClick()
        TestSystem.waitUntil("update session") { RecordingSession.committed.size == 1 }
    }

    @Test
    fun currentInstalledVersionOpensTheGameEvenWithLittleSpace() {
        TestSystem.installPackage(game, 3)
        TestSystem.installPackage("com.example.host", 1)
        // 1 MiB free is far below the 12m game, but opening an installed current version needs no
        // space.
        TestSystem.freeSpace(Environment.getDataDirectory(), 1024L * 1024)
        val launcher = TestSystem.addLauncher(game)
        launch()
        assertEquals("打开游戏", text(R.id.btnInstall))
        home.findViewById<View>(R.id.btnInstall).performClick()
        assertEquals(launcher, shadowOf(home).nextStartedActivity.component)
        // The home screen finishes after starting the game.
        assertTrue(home.isFinishing)
    }

    @Test
    fun tooLittleSpaceAsksToCleanStorage() {
        TestSystem.installPackage(game, 2)
        TestSystem.installPackage("com.example.host", 1)
        TestSystem.freeSpace(Environment.getDataDirectory(), 1024L * 1024)
        launch()
        // An update with only 1 MiB free marks the storage row with its error icon.
        assertTrue(row(R.id.checkStorage).findViewById<View>(R.id.iconError).visibility == View.VISIBLE)
        home.findViewById<View>(R.id.btnInstall).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The positive button leads to the storage settings, and no session is committed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(home).nextStartedActivity.action)
        assertTrue(RecordingSession.committed.isEmpty())
    }
}

/**
 * Builds HomeActivity without running its lifecycle, only to call the private parser by
 * reflection.
 */
@RunWith(RobolectricTestRunner::class)
class MinimumAndroidTest {
    private fun level(text: String): Int? {
        val home = Robolectric.buildActivity(HomeActivity::class.java).get()
        return org.robolectric.util.ReflectionHelpers.callInstanceMethod(home, "parseRequiredApiLevel",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(String::class.java, text))
    }

    @Test
    fun readsApiLevelsAndAndroidReleases() {
        // Bare numbers are taken as API levels and "API n" gives n. Android release numbers map to
        // their levels, e.g. 8.1 gives 27 and 9 gives 28. A release number not in the mapping,
        // such as 15.5, and text with no number both give null.
        assertEquals(21, level("21"))
        assertEquals(36, level("36"))
        assertEquals(26, level("API 26"))
        assertEquals(27, level("Android 8.1"))
        assertEquals(28, level("Android 9"))
        assertNull(level("15.5"))
        assertNull(level("任意"))
    }
}
