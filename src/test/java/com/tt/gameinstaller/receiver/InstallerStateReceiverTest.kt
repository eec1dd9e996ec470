/*
 * Delivers install-status broadcasts straight to InstallerStateReceiver.onReceive and records
 * every InstallMsg it posts on the EventBus. Each status becomes a code 1 success message or a
 * code 2 failure message with its own text. An action other than the receiver's own is dropped. A
 * pending-user-action status posts nothing and may start CallbackActivity instead. The listener is
 * registered before each test and removed after it, so messages from one test do not reach
 * another.
 */
package com.tt.gameinstaller.receiver

import android.content.Intent
import android.content.pm.PackageInstaller
import com.tt.gameinstaller.TestSystem.context
import com.tt.gameinstaller.bean.InstallMsg
import com.tt.gameinstaller.utils.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallerStateReceiverTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private val events = mutableListOf<InstallMsg>()
    private val listener = EventBus.Listener<InstallMsg> { events.add(it) }

    @Before
    fun register() = EventBus.register(InstallMsg::class.java, listener)

    @After
    fun unregister() = EventBus.unregister(InstallMsg::class.java, listener)

    /**
     * Builds the intent in the form the installer reports it, with the status and package name
     * always set; extras lets a test add more, such as a confirmation intent.
     */
    private fun receive(status: Int, action: String = "action_sai_install_info", extras: Intent.() -> Unit = {}) {
        val intent = Intent(action).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.game")
        // Applied with the intent as receiver, so any extra is added before delivery.
        intent.extras()
        InstallerStateReceiver().onReceive(context, intent)
    }

    @Test
    fun statusesBecomeSuccessOrFailureMessages() {
        receive(PackageInstaller.STATUS_SUCCESS)
        receive(PackageInstaller.STATUS_FAILURE_CONFLICT)
        receive(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
        // A plain STATUS_FAILURE gets the generic failure text.
        receive(PackageInstaller.STATUS_FAILURE)
        assertEquals(
            listOf(
                InstallMsg(1, "com.example.game", "安装成功"),
                InstallMsg(2, "com.example.game", "安装冲突(是否已经安装了同样包名的应用)"),
                InstallMsg(2, "com.example.game", "该手机无法安装此包(最低系统版本要求是否符合)"),
                InstallMsg(2, "com.example.game", "安装失败")
            ), events
        )
    }

    @Test
    fun otherActionsAreIgnored() {
        receive(PackageInstaller.STATUS_SUCCESS, action = "other")
        assertTrue(events.isEmpty())
    }

    @Test
    fun pendingUserActionPostsNoEventAndNeedsAConfirmationIntent() {
        // Without EXTRA_INTENT there is nothing to confirm, so nothing starts; the second call
        // carries one and goes to CallbackActivity, not to the confirmation intent directly.
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertNull(shadowOf(context as android.app.Application).nextStartedActivity)
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("confirm")) }
        assertEquals("com.tt.gameinstaller.ui.CallbackActivity",
            shadowOf(context as android.app.Application).nextStartedActivity.component?.className)
        assertTrue(events.isEmpty())
    }
}
