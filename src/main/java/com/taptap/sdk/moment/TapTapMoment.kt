package com.taptap.sdk.moment

object TapTapMoment {
    @JvmStatic
    fun open() {
    }
}
