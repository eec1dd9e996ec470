/*
 * Runs MainActivity as on Android 11 (SDK_INT 30) with all-files access granted, where the app
 * still has to get document-tree grants for Android/obb and Android/data through the system
 * picker. The test plays the picker by returning a tree URI under the test provider's authority.
 * It then checks that each row's text changes, and that the OBB and data files are copied into
 * external storage before the system installer is opened for the game APK. The provider records
 * each document ID it opens, which shows that the copies went through the granted trees.
 */
package com.tt.gameinstaller.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import com.tt.gameinstaller.ExternalStorageProvider
import com.tt.gameinstaller.ExternalStorageProvider.Companion.AUTHORITY
import com.tt.gameinstaller.R
import com.tt.gameinstaller.TestSystem
import com.tt.gameinstaller.TestSystem.context
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

/** Android 11–12: the Android/obb and Android/data grants, and the OBB copy written through them. */
@RunWith(RobolectricTestRunner::class)
class DirectoryGrantTest {
    /**
     * The package whose folders under Android/obb and Android/data receive the copied files.
     */
    private val game = "com.example.obbgame"
    private lateinit var provider: ExternalStorageProvider
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each use reads the activity the controller currently holds.
     */
    private val screen get() = controller.get()

    @Before
    fun setUp() {
        TestSystem.reset()
        // SDK_INT is a static field, so the change outlives this test unless tearDown sets it
        // back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        // Adds a first external volume, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("emulated")
        shadowOf(context as Application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // 100 MiB free, so the free-space check does not block the copy.
        TestSystem.freeSpace(Environment.getExternalStorageDirectory(), 100L * 1024 * 1024)
        // Creates the shared folders that the picker's initial URIs and the grants point at.
        File(Environment.getExternalStorageDirectory(), "Android/obb").mkdirs()
        File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs()
        provider = ExternalStorageProvider.register()
    }

    @After
    fun tearDown() {
        // Only the test body sets controller; without this check a test that failed before
        // launching would also fail here.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }

    private fun status(row: Int) = screen.findViewById<View>(row).findViewById<TextView>(R.id.checkItemDescription).text.toString()

    /** Taps a row and plays the system picker, which returns the tree the user picked. */
    private fun grant(row: Int, dir: String) {
        // Tapping the row must start the picker for a result, which the next lines check before
        // answering it.
        screen.findViewById<View>(row).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val initial = picker.getParcelableExtra<android.net.Uri>(DocumentsContract.EXTRA_INITIAL_URI)!!
        // The picker must open on the exact folder: the document ID is "primary:" followed by the
        // path from the volume root, e.g. primary:Android/obb.
        assertEquals("primary:$dir", DocumentsContract.getDocumentId(initial))
        // Answers with the tree a user would pick, carrying read and write grant flags.
        val picked = Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$dir"))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked)
        // Runs the queued main-thread work so the row is updated before its status is read.
        TestSystem.idle()
    }

    @Test
    fun grantsAreAskedForKeptAndTheObbCopyWritesThroughThem() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("未授权，点击授权 Android/obb 目录", status(R.id.checkObbPermission))
        grant(R.id.checkObbPermission, "Android/obb")
        assertEquals("已授权", status(R.id.checkObbPermission))
        grant(R.id.checkDataPermission, "Android/data")
        assertEquals("已授权", status(R.id.checkDataPermission))

        var install: Intent? = null
        TestSystem.waitUntil("system installer") {
            // Takes started activities until one is an ACTION_VIEW install; the others are
            // skipped.
            install = generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("infoplay.apk", install!!.data!!.lastPathSegment)
        val obb = "Android/obb/$game/main.1.$game.obb"
        val data = "Android/data/$game/files/config.txt"
        // provider.opened holds document IDs in the same primary:path form, one for each file
        // written through a grant.
        assertTrue(provider.opened.containsAll(listOf("primary:$obb", "primary:$data")))
        for (path in listOf(obb, data)) {
            // Assets mirror storage under obb/sdcard/, so each copied file must match its asset
            // byte for byte.
            assertArrayEquals(context.assets.open("obb/sdcard/$path").use { it.readBytes() },
                File(Environment.getExternalStorageDirectory(), path).readBytes())
        }
    }
}
