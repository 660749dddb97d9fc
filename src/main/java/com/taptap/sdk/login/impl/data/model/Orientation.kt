package com.taptap.sdk.login.impl.data.model

/** The sign-in screen's orientation; [code] is TapTapSdkOptions.screenOrientation. */
enum class Orientation(val value: String, val code: Int) {
    PORTRAIT("portrait", 0),
    LANDSCAPE("landscape", 1);

    companion object {
        fun from(code: Int) = entries.firstOrNull { it.code == code } ?: PORTRAIT
    }
}
