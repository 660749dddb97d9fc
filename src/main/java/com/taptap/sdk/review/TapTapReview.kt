package com.taptap.sdk.review

object TapTapReview {
    @JvmStatic
    fun openReview() {
    }
}
