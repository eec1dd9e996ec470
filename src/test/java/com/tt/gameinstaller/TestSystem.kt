package com.tt.gameinstaller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import com.tt.gameinstaller.helper.SplitApkHelper
import com.tt.gameinstaller.utils.DocumentFileUtils
import java.io.File
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The system's part in the tests: the package installer's sessions, installed packages, install
 * status broadcasts and free space, as a device would give them.
 */
object TestSystem {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Forgets singletons and caches that hold an earlier test's application and folders. */
    fun reset() {
        ReflectionHelpers.setStaticField(SplitApkHelper::class.java, "sInstance", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        ReflectionHelpers.setStaticField(DocumentFileUtils::class.java, "mIns", null)
        DocumentFileUtils.root = Environment.getExternalStorageDirectory().absolutePath + "/"
        RecordingSession.committed.clear()
    }

    fun installPackage(pkg: String, versionCode: Int) {
        val info = PackageInfo()
        info.packageName = pkg
        @Suppress("DEPRECATION")
        info.versionCode = versionCode
        shadowOf(context.packageManager).installPackage(info)
    }

    /** The game's launcher activity, as the installed game would have it. */
    fun addLauncher(pkg: String): ComponentName {
        val launcher = ComponentName(pkg, "$pkg.MainActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return launcher
    }

    fun freeSpace(dir: File, bytes: Long) {
        val blocks = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks)
    }

    /** Lays text files over the app's assets, as a packager's own assets folder would hold them. */
    fun overlayAssets(vararg files: Pair<String, String>) {
        val zip = File(context.cacheDir, "overlay.apk")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((path, text) in files) {
                out.putNextEntry(ZipEntry("assets/$path"))
                out.write(text.toByteArray())
            }
        }
        ReflectionHelpers.callInstanceMethod<Int>(context.assets, "addAssetPath",
            ClassParameter.from(String::class.java, zip.path))
    }

    /** Waits until the installs handed to SplitApkHelper have run. */
    fun finishInstallerWork() {
        ReflectionHelpers.getField<ExecutorService>(SplitApkHelper.getInstance(context), "executor").submit {}.get()
        idle()
    }

    /** The status broadcast the package installer sends for a session. */
    fun sendInstallStatus(status: Int, pkg: String, sessionId: Int = 1, extras: Intent.() -> Unit = {}) {
        val intent = Intent("action_sai_install_info").setPackage(context.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        intent.extras()
        context.sendBroadcast(intent)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }
}

/** Records the file names written into each committed install session. */
@Implements(PackageInstaller.Session::class)
class RecordingSession : ShadowPackageInstaller.ShadowSession() {
    private val names = mutableListOf<String>()

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        names.add(name)
        return super.openWrite(name, offsetBytes, lengthBytes)
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed.add(names.toList())
        super.commit(statusReceiver)
    }

    companion object {
        val committed = CopyOnWriteArrayList<List<String>>()
    }
}
