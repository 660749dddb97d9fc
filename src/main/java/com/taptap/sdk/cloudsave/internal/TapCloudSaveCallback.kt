/*
 * Receives the status code of each cloud save token request.
 */
package com.taptap.sdk.cloudsave.internal

interface TapCloudSaveCallback {
    fun onResult(resultCode: Int)
}
