package com.taptap.sdk.moment.model

/** How the community panel lies on the screen (its ordinal is the page's show_type). */
enum class Orientation { PORTRAIT, LANDSCAPE }
