package com.taptap.sdk.initializer.api.model

/** Where the game is served; TapTapSdkOptions' int region is the ordinal. */
enum class RegionType {
    CN,
    GLOBAL,
}
