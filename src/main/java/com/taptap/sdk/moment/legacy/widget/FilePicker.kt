package com.taptap.sdk.moment.legacy.widget

import android.app.Activity
import org.json.JSONArray
import java.io.File

object FilePicker {
    /** The paths among [paths] of files that can be read. */
    @JvmStatic
    fun getFileValidPathArray(paths: Array<String>, activity: Activity): JSONArray? =
        JSONArray(paths.filter { File(it).canRead() })
}
