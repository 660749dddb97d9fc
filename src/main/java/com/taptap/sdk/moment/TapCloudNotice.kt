package com.taptap.sdk.moment

/** What is new for the player in the game's community. */
interface TapCloudNotice {
    /** Posts made since the player last asked. */
    val newCount: Int
}
