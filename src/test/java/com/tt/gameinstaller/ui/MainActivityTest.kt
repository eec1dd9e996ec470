/*
 * Drives MainActivity, which copies OBB and data files from the assets under obb/sdcard into
 * shared storage. It then asks the system installer, through an ACTION_VIEW content URI from the
 * app's file provider, for the game APK and afterwards the host APK. Each test sets the Android
 * version by writing Build.VERSION.SDK_INT and sets it back to 35 afterwards; at 35 the activity
 * reports the device as unsupported. The other tests run as Android 10 with the legacy storage
 * permissions. They cover the copy and install order, the open-or-uninstall dialog for an
 * installed game, too little space, files already in place and a cancelled host install.
 */
package com.tt.gameinstaller.ui

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.tt.gameinstaller.R
import com.tt.gameinstaller.TestSystem
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.TestSystem.idle
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val game = "com.example.obbgame"
    /**
     * The main OBB's path from the external storage root; its asset sits at the same path under
     * obb/sdcard.
     */
    private val obbName = "Android/obb/$game/main.1.$game.obb"
    private lateinit var controller: ActivityController<MainActivity>
    private val screen get() = controller.get()

    @Before
    fun setUp() = TestSystem.reset()

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        context.obbDir?.deleteRecursively() // the first external volume, and so this folder, outlives a test
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    /** An Android 10 device with the storage permissions and free space. */
    private fun android10(freeBytes: Long = 100L * 1024 * 1024) {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        // Android 10 uses the legacy read and write permissions, not all-files access.
        shadowOf(context as Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestSystem.freeSpace(Environment.getExternalStorageDirectory(), freeBytes)
    }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun nextInstall(): Intent {
        var intent: Intent? = null
        TestSystem.waitUntil("system installer") {
            // The install may be started from the activity or from the application context, so
            // both queues are checked.
            intent = shadowOf(screen).nextStartedActivity ?: shadowOf(context as Application).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    private fun assertInstallerGets(intent: Intent, apkName: String) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK MIME type and a content URI from the file provider are how the system installer
        // is reached.
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.tt.gameinstaller.fileprovider", intent.data!!.authority)
        assertEquals(apkName, intent.data!!.lastPathSegment)
        // Reading the URI through the content resolver checks that the provider really serves a
        // non-empty APK.
        val bytes = context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        assertTrue(bytes.isNotEmpty())
    }

    private fun asset(path: String) = context.assets.open(path).use { it.readBytes() }

    @Test
    fun android13AndUpSaysTheDeviceIsNotSupported() {
        // Environment.isExternalStorageManager() reads the device's first external volume.
        ShadowEnvironment.addExternalDir("emulated")
        launch()
        assertEquals("版本：1.5.0", text(R.id.gameVersion))
        // Only the prefix and the KB unit are fixed, since the number depends on the assets.
        assertTrue(text(R.id.gameSize).startsWith("大小：") && text(R.id.gameSize).endsWith("KB"))
        assertEquals("当前设备系统版本过高，暂不支持安装此游戏", text(R.id.progressDetail))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnInstall).visibility)
    }

    @Test
    fun copiesTheObbDataThenInstallsTheGameThenTheHost() {
        android10()
        launch()
        // By the time the game's install is asked for, the OBB is copied and the progress reads
        // 100%.
        assertInstallerGets(nextInstall(), "infoplay.apk")
        val copied = File(Environment.getExternalStorageDirectory(), obbName)
        assertArrayEquals(asset("obb/sdcard/$obbName"), copied.readBytes())
        assertEquals("正在解压数据包 100%", text(R.id.progressDetail))

        // Installing version 5 and sending PACKAGE_ADDED tells the activity the game is in, and
        // the host's install follows.
        TestSystem.installPackage(game, 5)
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$game")))
        idle()
        assertEquals("游戏已安装", text(R.id.progressDetail))
        assertInstallerGets(nextInstall(), "lightning.apk")
    }

    @Test
    fun installedGameOffersOpenOrUninstallThenReinstalls() {
        TestSystem.installPackage(game, 5)
        android10()
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("打开", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The negative button uninstalls: ACTION_DELETE with a package: URI, started from the
        // application context.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        val uninstall = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:$game", uninstall.dataString)

        // Removes the package and broadcasts the removal; the resume then makes the activity check
        // again.
        shadowOf(context.packageManager).removePackage(game)
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$game")))
        controller.pause().resume()
        idle()
        // With the game gone, the button offers manual install.
        assertEquals("手动安装", text(R.id.btnInstall))
        while (shadowOf(screen).nextStartedActivity != null) Unit // the host's install, asked for on resume
        screen.findViewById<View>(R.id.btnInstall).performClick()
        assertInstallerGets(nextInstall(), "infoplay.apk")
    }

    @Test
    fun installedGameDialogOpensTheGame() {
        TestSystem.installPackage(game, 5)
        val launcher = TestSystem.addLauncher(game)
        android10()
        launch()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(launcher, shadowOf(screen).nextStartedActivity.component)
    }

    @Test
    fun tooLittleSpaceShowsTheErrorAndCopiesNothing() {
        // 8 KiB free is less than the data to copy, so the storage row shows its error and nothing
        // is written.
        android10(freeBytes = 8 * 1024)
        launch()
        // Waits briefly before idling, so the result of the space check has been posted by the
        // time it is read.
        Thread.sleep(100)
        idle()
        val storage = screen.findViewById<View>(R.id.checkStorage)
        assertEquals(View.VISIBLE, storage.findViewById<View>(R.id.iconError).visibility)
        assertFalse(File(Environment.getExternalStorageDirectory(), obbName).exists())
    }

    @Test
    fun obbAlreadyInPlaceStillInstallsTheGame() {
        // Adds a first external volume, so that context.obbDir resolves on it.
        ShadowEnvironment.addExternalDir("emulated")
        android10()
        for (path in listOf(obbName, "Android/data/$game/files/config.txt", "Android/data/com.tt.gameinstaller/files/own.txt")) {
            // Writes each file into context.obbDir under its bare file name, with the same bytes
            // as its asset.
            File(context.obbDir, File(path).name).apply { parentFile!!.mkdirs() }.writeBytes(asset("obb/sdcard/$path"))
        }
        launch()
        // Advances the main looper's clock by one second so delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertInstallerGets(nextInstall(), "infoplay.apk")
        // The activity stays open after asking for the install.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theHostIsNotAskedForAgainAfterTheUserCancelsIt() {
        TestSystem.installPackage(game, 5)
        android10()
        launch()
        // With version 5 already installed, launching goes straight to the host's install.
        assertInstallerGets(nextInstall(), "lightning.apk")
        controller.pause().resume() // the user cancelled the host's installer
        idle()
        // After the cancel, the host's install is not asked for again from either context.
        assertNull(shadowOf(screen).nextStartedActivity ?: shadowOf(context as Application).nextStartedActivity)
    }
}
