/*
 * Opens the game's review page outside the app. It needs the options ReviewInitializeTask stored
 * at init. It fetches a cross-app code from the review server with an authorized request, then
 * starts a view intent for the page with the client id and that code. The intent is pinned to the
 * region's store app when that app is installed.
 */
package com.taptap.sdk.review

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.review.internal.ReviewInitializeTask
import com.taptap.sdk.review.internal.TapCrossAppCode
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

object TapTapReview {
    private const val TAG = "TapReview"
    /**
     * Main-thread scope; each openReview call launches its own request.
     */
    private val scope = MainScope()

    /**
     * Opens the game's review page: asks the review server for a cross-app code (as the signed-in
     * player, if any), then shows /review/v1/page with the game's client id and that code, in the
     * store app when it is installed, else in the browser.
     */
    @JvmStatic
    fun openReview() {
        // Before init has run, this logs and returns without making a request.
        val options = ReviewInitializeTask.sdkOptions ?: return TapLogger.loge(TAG, "TapTapSdk.init has not run")
        // The region picks the server host: CN gets one domain, and every other region gets the
        // other.
        val http = TapHttp.newBuilder("TapReview", "4.9.4").enableAuthorization()
            .domain(if (options.region == RegionType.CN) "tapsdk.tapapis.cn" else "tapsdk.tapapis.com").build()
        scope.launch {
            // The client id is sent as a JSON body; a failure is only logged, so no page opens.
            TapHttpCall(http.post("/review/v1/cross-app-code").body(JSONObject().put("client_id", options.clientId).toString()),
                TapHttpParser.SdkDefaultParser { TapJson.json.decodeFromJsonElement<TapCrossAppCode>(it!!) }).enqueueResult()
                .onFailure { TapLogger.loge(TAG, "no cross-app code", it) }
                .onSuccess { crossAppCode ->
                    val page = Uri.parse(http.url("/review/v1/page")).buildUpon()
                        .appendQueryParameter("client_id", options.clientId).appendQueryParameter("code", crossAppCode.code).build()
                    // The region also picks which store package is looked for.
                    val store = if (options.region == RegionType.CN) "com.taptap" else "com.taptap.global"
                    // NEW_TASK is needed because the start comes from the application context, not
                    // from an activity.
                    val intent = Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Without the store app the intent is not pinned, so any app that can view the
                    // URL, such as a browser, can handle it.
                    if (installed(store)) intent.setPackage(store)
                    TapTapKit.context.startActivity(intent)
                }
        }
    }

    private fun installed(pkg: String) = try {
        // getPackageInfo throws NameNotFoundException for a package it can't find, which counts as
        // not installed.
        TapTapKit.context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
