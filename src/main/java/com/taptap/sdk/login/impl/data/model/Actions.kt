/*
 * Ties each region type to the action string used for it, and from looks up the constant whose
 * regionType matches the one given.
 */
package com.taptap.sdk.login.impl.data.model

import com.taptap.sdk.initializer.api.model.RegionType

enum class Actions{
    CN() {
        override val action: String
            get() = "com.taptap.sdk.action"
        override val regionType: RegionType
            get() = RegionType.CN
    },
    GLOBAL() {
        override val action: String
            get() = "com.taptap.global.sdk.action"
        override val regionType: RegionType
            get() = RegionType.GLOBAL
    },
    ;

    abstract val action: String
    abstract val regionType: RegionType

    companion object {
        fun from(regionType: RegionType): Actions {
            // Rebuilds the region map on each call; a region with no matching constant throws
            // IllegalStateException through error.
            return values().associateBy { it.regionType }[regionType]
                ?: error("No matching action for region type: $regionType")
        }
    }
}
