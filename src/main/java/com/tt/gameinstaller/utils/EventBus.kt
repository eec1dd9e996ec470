/*
 * Publish-subscribe registry keyed by the exact event class: register and unregister change a
 * shared map under the object's lock, and post delivers the event to a copied set of listeners.
 */
package com.tt.gameinstaller.utils

/**
 * 轻量事件总线：
 * - 按事件“类”进行分发
 * - 非粘性（不会自动补发给新订阅者）
 */
object EventBus {

    fun interface Listener<T:Any> {
        fun onEvent(event:T)
    }

    private val listeners = mutableMapOf<Class<*>,MutableSet<Listener<*>>>()

    @Synchronized
    fun<T:Any> register(eventClass: Class<T>, listener: Listener<T>){
        listeners.getOrPut(eventClass){ mutableSetOf() }.add(listener)
    }

    @Synchronized
    fun<T:Any> unregister(eventClass: Class<T>,listener: Listener<T>){
        listeners[eventClass]?.remove(listener)
    }

    /**
     * 按事件对象的运行时类型“精确分发”。
     */
    fun post(event:Any){
        val c = event::class.java
        // Copying under the lock lets listeners run outside it and register or unregister during
        // delivery; an event of a subclass reaches no listener registered for its superclass.
        val snapshot = synchronized(this) {
            listeners[c]?.toSet() ?: emptySet()
        }
        snapshot.forEach { l ->
            @Suppress("UNCHECKED_CAST")
            (l as Listener<Any>).onEvent(event)
        }
    }
}
