/*
 * Holds the app's credentials and settings; region is an ordinal into RegionType, so 0 is CN, 1 is
 * GLOBAL and other values throw.
 */
package com.taptap.sdk.core

import com.taptap.sdk.initializer.api.model.RegionType

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    region: Int,
) {
    val region: RegionType = RegionType.entries[region]
    var screenOrientation: Int = 0
    var enableLog: Boolean = false
    var disableReflectionOAID: Boolean = false
    var disableAutoLogDeviceLogin: Boolean = false
}
