/*
 * Runs HomeActivity against a MockWebServer standing in for the version-check endpoint, with
 * Constant.CHECK_VERSION repointed before each test. On a success reply naming a newer version,
 * the app downloads the APK into the cache as update.apk and starts a VIEW intent on it. On a
 * reply with another code, a server error or a non-JSON body, no download and no installer start
 * happen. Each test enqueues its replies before launching the activity, because the check fires as
 * soon as the screen is set up.
 */
package com.tt.gameinstaller.ui

import android.app.Application
import android.content.Intent
import android.widget.TextView
import com.tt.gameinstaller.R
import com.tt.gameinstaller.TestSystem
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.helper.Constant
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    private val server = MockWebServer()
    /**
     * Each byte is (index * 31) truncated to a byte, so the content varies along the whole array
     * and the byte comparison catches truncation or misordering.
     */
    private val apk = ByteArray(5000) { (it * 31).toByte() }
    /**
     * A getter, so it resolves the cache directory of the current context on each access.
     */
    private val downloaded get() = File(context.cacheDir, "update.apk")

    @Before
    fun setUp() {
        TestSystem.reset()
        server.start()
        Constant.CHECK_VERSION = server.url("/check").toString()
    }

    @After
    fun tearDown() {
        // Reset so no later test points at a server that has been shut down.
        Constant.CHECK_VERSION = ""
        server.shutdown()
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        // MockWebServer serves queued replies in order: this one answers the version check and the
        // next one answers the APK download it names.
        server.enqueue(MockResponse().setBody(
            """{"code":1,"data":{"version_code":2,"url":"${server.url("/new.apk")}","is_force":false,"size":${apk.size}}}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(apk)))
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        var install: Intent? = null
        TestSystem.waitUntil("installer") {
            install = shadowOf(context as Application).nextStartedActivity
            install != null
        }
        // takeRequest yields requests in arrival order, so the check must come before the
        // download.
        assertEquals("/check", server.takeRequest().path)
        assertEquals("/new.apk", server.takeRequest().path)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("update.apk", install!!.data!!.lastPathSegment)
        assertArrayEquals(apk, downloaded.readBytes())
    }

    @Test
    fun noUpdateOnOtherCodeServerErrorOrABodyThatIsNotJson() {
        for (response in listOf(
            MockResponse().setBody("""{"code":0,"data":{"url":"${server.url("/new.apk")}"}}"""),
            MockResponse().setResponseCode(500),
            MockResponse().setBody("<html>not json</html>")
        )) {
            server.enqueue(response)
            val before = server.requestCount
            val screen = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // The request can arrive before the reply is handled. The short sleep and the idle
            // then let any posted UI work run before the asserts that nothing followed.
            TestSystem.waitUntil("update check") { server.requestCount > before }
            Thread.sleep(100)
            TestSystem.idle()
            // Exactly one more request per launch: the check, and no download.
            assertEquals(before + 1, server.requestCount)
            assertNull(shadowOf(context as Application).nextStartedActivity)
            assertFalse(downloaded.exists())
            assertEquals("版本：2.0.1", screen.findViewById<TextView>(R.id.gameVersion).text.toString())
        }
    }
}
