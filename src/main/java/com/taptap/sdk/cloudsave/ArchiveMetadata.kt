/*
 * Holds a cloud save archive's name, summary, extra text and playtime as a serializable value. It
 * can be built directly or through the nested Builder, whose setters each store one field and
 * return the same Builder so calls chain. Any field never set keeps the constructor's default.
 */
package com.taptap.sdk.cloudsave

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveMetadata(
    val name: String = "",
    val summary: String = "",
    val extra: String = "",
    val playtime: Int = -1
) {

    class Builder {

        private var archiveName: String = ""
        private var archiveSummary: String = ""
        private var archiveExtra: String = ""

        /**
         * Starts at -1, the same default as the constructor's playtime.
         */
        private var archivePlaytime: Int = -1

        fun setName(name: String): Builder {
            this.archiveName = name
            return this
        }

        fun setSummary(summary: String): Builder {
            this.archiveSummary = summary
            return this
        }

        fun setExtra(extra: String): Builder {
            this.archiveExtra = extra
            return this
        }

        fun setPlaytime(archivePlaytime: Int): Builder {
            this.archivePlaytime = archivePlaytime
            return this
        }

        /**
         * Each call makes a new instance from the current values, so later setter calls leave
         * earlier results unchanged.
         */
        fun build(): ArchiveMetadata {
            return ArchiveMetadata(
                name = archiveName,
                summary = archiveSummary,
                extra = archiveExtra,
                playtime = archivePlaytime
            )
        }
    }
}
