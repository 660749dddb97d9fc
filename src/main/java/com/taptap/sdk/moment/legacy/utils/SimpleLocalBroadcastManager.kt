package com.taptap.sdk.moment.legacy.utils

/** Hands the community page's events (an action and its extras) to the one registered receiver. */
class SimpleLocalBroadcastManager private constructor() {
    @Volatile
    private var receiver: ((String?, Map<String, Any?>) -> Unit)? = null

    fun registerReceiver(receiver: (String?, Map<String, Any?>) -> Unit) {
        this.receiver = receiver
    }

    fun unRegisterReceiver() {
        receiver = null
    }

    fun sendBroadcast(action: String, extra: Map<String, Any?>) {
        receiver?.invoke(action, extra)
    }

    companion object {
        private val instance = SimpleLocalBroadcastManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
