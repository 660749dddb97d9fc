package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

object TapIdentifierUtil {
    /** A random id made on the first read after install and kept in the app's preferences. */
    val installUUID: String
        get() {
            val prefs = TapTapKit.context.getSharedPreferences("tapsdk_identifier", Context.MODE_PRIVATE)
            return prefs.getString("install_uuid", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("install_uuid", it).apply() }
        }
}
