package com.taptap.sdk.compliance.api

interface ComplianceService {
    /** The scope a sign-in adds to share the player's age range, or null if the game uses none. */
    fun getAgeRangeScope(): String?
}
