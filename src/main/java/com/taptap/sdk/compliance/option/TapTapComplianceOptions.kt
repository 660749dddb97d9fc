package com.taptap.sdk.compliance.option

class TapTapComplianceOptions(
    val showSwitchAccount: Boolean = true,
    val useAgeRange: Boolean = false
)
