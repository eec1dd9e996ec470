/*
 * Checks that EventBus dispatches only to listeners registered for the message's exact class.
 * Registering the same listener twice still yields one delivery, and a post after unregistering
 * reaches nothing.
 */
package com.tt.gameinstaller.utils

import com.tt.gameinstaller.bean.InstallMsg
import org.junit.Assert.assertEquals
import org.junit.Test

class EventBusTest {

    @Test
    fun dispatchesByExactClassUntilUnregistered() {
        val exact = mutableListOf<Any>()
        val general = mutableListOf<Any>()
        val exactListener = EventBus.Listener<InstallMsg> { exact.add(it) }
        val generalListener = EventBus.Listener<Any> { general.add(it) }
        EventBus.register(InstallMsg::class.java, exactListener)
        EventBus.register(InstallMsg::class.java, exactListener)
        EventBus.register(Any::class.java, generalListener)

        val msg = InstallMsg(1, "p", "ok")
        EventBus.post(msg)
        EventBus.unregister(InstallMsg::class.java, exactListener)
        EventBus.post(msg)
        EventBus.unregister(Any::class.java, generalListener)

        // One entry: the duplicate registration did not double the delivery, and the second post
        // came after unregistering.
        assertEquals(listOf<Any>(msg), exact)
        // A listener registered for Any gets no InstallMsg, because dispatch does not follow
        // supertypes.
        assertEquals(emptyList<Any>(), general)
    }
}
