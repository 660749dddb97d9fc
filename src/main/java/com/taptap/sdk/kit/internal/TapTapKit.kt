package com.taptap.sdk.kit.internal

import android.content.Context
import android.content.pm.PackageManager

object TapTapKit {
    lateinit var context: Context
        private set

    /**
     * Base URL (scheme, host and port) that replaces the hosts the modules name, read from the
     * app's manifest meta-data SDK_API_BASE_URL; null keeps each module's own host.
     */
    var baseUrl: String? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
        baseUrl = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("SDK_API_BASE_URL")
    }

    /** Whether the SDK talks to its makers' R&D servers; this build has no such setting. */
    fun isRND(): Boolean = false

    /** The base URL for a module whose own host is [domain]. */
    fun baseUrl(domain: String): String = baseUrl ?: "https://$domain"
}
