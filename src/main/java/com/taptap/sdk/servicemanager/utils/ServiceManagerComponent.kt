package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.servicemanager.ServiceManager
import kotlin.properties.ReadOnlyProperty

/** Property delegates over ServiceManager's services. */
object ServiceManagerComponent {
    /** The service registered for T when the property is read, or null if none is. */
    inline fun <reified T : Any> injectOrNull(): ReadOnlyProperty<Any?, T?> =
        ReadOnlyProperty { _, _ -> ServiceManager.getService(T::class.java) as T? }
}
