package com.taptap.sdk.servicemanager

import java.util.concurrent.ConcurrentHashMap

/** The services that the SDK's modules register at init and look up by interface. */
object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(type: Class<T>, service: T) {
        services[type] = service
    }

    @JvmStatic
    fun getService(type: Class<*>): Any? = services[type]
}
