package com.tt.gameinstaller.helper

import com.tt.gameinstaller.TestSystem.context
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LegacySelfObbHelperTest {
    private open class Listener : LegacySelfObbHelper.Listener {
        val completed = mutableListOf<String?>()
        override fun onProgress(bytesCopied: Long) {}
        override fun onCompleted(infoplayPath: String?) { completed.add(infoplayPath) }
        override fun onError(t: Throwable) {}
    }

    @Test
    fun aCopyCancelledBeforeItRunsCompletesOnce() {
        val release = CountDownLatch(1)
        // The first copy holds the single writer thread until the second one is queued and cancelled.
        LegacySelfObbHelper.startCopy(context, false, object : Listener() {
            override fun onCompleted(infoplayPath: String?) { release.await() }
        })
        val cancelled = Listener()
        LegacySelfObbHelper.startCopy(context, false, cancelled)
        LegacySelfObbHelper.cancel()
        release.countDown()
        // Once the writer thread runs this, the cancelled copy has ended.
        ReflectionHelpers.getStaticField<ExecutorService>(LegacySelfObbHelper::class.java, "executor").submit {}.get(5, TimeUnit.SECONDS)
        assertEquals(listOf<String?>(null), cancelled.completed)
    }
}
