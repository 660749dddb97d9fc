/*
 * Shows the community web page in a full-screen dialog over the activity that last resumed. It
 * connects the page's bridge calls to native code for the token, sizing, notices, closing and
 * profiles, and announces the dialog appearing and disappearing through
 * SimpleLocalBroadcastManager. init must run first: it registers the lifecycle callback that fills
 * in the resumed activity, and without it showMomentDialog only logs. One dialog is kept at a
 * time. Showing a new one dismisses the old, and each dialog clears the shared reference in its
 * own dismiss listener only if it is still the current one.
 */
package com.taptap.sdk.moment.legacy.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.androidx.webview.jsbridge.delegate.JavascriptInterfaceDelegate
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.moment.Moment
import com.taptap.sdk.moment.R
import com.taptap.sdk.moment.TapMomentApi
import com.taptap.sdk.moment.legacy.widget.JavaScriptBridgeWebView
import com.taptap.sdk.moment.legacy.widget.dialog.Alert
import com.taptap.sdk.moment.model.Orientation
import com.taptap.sdk.moment.wrapper.AccessTokenUtils
import com.taptap.sdk.moment.wrapper.ViewSizeUtils
import com.taptap.sdk.profile.internal.ui.UserProfileActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Shows the community page (the stand-in server's /moment/v1/page) in a dialog over the game. */
object TapTapMomentPlatform {
    private const val TAG = "TapMoment"
    /**
     * The activity most recently resumed; it is not cleared when that activity pauses.
     */
    private var resumed: Activity? = null
    /**
     * Set by showMomentDialog and set back to null by the dialog's own dismiss listener.
     */
    private var dialog: MomentDialog? = null
    /**
     * Cleared before it runs, so it runs at most once; setting it again before the next show
     * replaces the earlier one.
     */
    private var showCallback: (() -> Unit)? = null

    @JvmStatic
    fun init(context: Context) {
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(object : TapActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = activity
            }
        })
    }

    /** The activity the page shows over, or the one in front when no page shows. */
    @JvmStatic
    fun getActivity(): Activity = dialog?.host ?: resumed ?: throw IllegalStateException("no activity in front")

    @JvmStatic
    fun isShowing() = dialog?.isShowing == true

    /** Runs [callback] once, when the page next shows. */
    @JvmStatic
    fun setMomentShowCallback(callback: () -> Unit) {
        showCallback = callback
    }

    @JvmStatic
    fun showMomentDialog(config: Bundle) {
        // Nothing shows until init's callback has seen an activity resume.
        val activity = resumed ?: return TapLogger.loge(TAG, "no activity to show the community page over")
        activity.runOnUiThread {
            // The old dialog's dismiss listener runs after dialog already points to the new one,
            // which is why that listener compares identity before clearing it.
            dialog?.dismiss()
            dialog = MomentDialog(activity, config).apply { show() }
        }
    }

    @JvmStatic
    fun closeMomentDialog() {
        // Dismisses on the host's UI thread; does nothing when no dialog is kept.
        dialog?.let { it.host.runOnUiThread(it::dismiss) }
    }

    /**
     * The action is the event plus ".moment.taptap.action", e.g. "appear.moment.taptap.action";
     * with no receiver registered it is dropped.
     */
    private fun broadcast(event: String) =
        SimpleLocalBroadcastManager.getInstance().sendBroadcast("$event.moment.taptap.action", emptyMap())

    private class MomentDialog(val host: Activity, config: Bundle) :
        Dialog(host, android.R.style.Theme_Translucent_NoTitleBar) {
        // Runs notice loads on the main thread and is cancelled when the dialog is dismissed.
        private val scope = MainScope()

        init {
            setOwnerActivity(host)
            setContentView(R.layout.ttos_moment_fragment_moment)
            val webView = findViewById<JavaScriptBridgeWebView>(R.id.webview)!!
            val panel = findViewById<View>(R.id.moment_container)!!
            webView.registerHandler("getAccessToken") { _, reply -> AccessTokenUtils.getAccessToken(reply) }
            webView.registerHandler("loginByTap") { _, reply -> AccessTokenUtils.loginByTap(host, reply) }
            webView.registerHandler("authDenied") { data, reply ->
                AccessTokenUtils.authDenied(data, "invalid_token", "access_denied")
                reply.onResult("{}")
            }
            // For example, {"orientation":"landscape"} gives LANDSCAPE; an unknown value or a
            // missing key throws, and the bridge then replies with that error.
            webView.registerHandler("updateViewSize") { data, reply ->
                ViewSizeUtils.update(panel, Orientation.valueOf(JSONObject(data).getString("orientation").uppercase()))
                reply.onResult("{}")
            }
            webView.registerHandler("getNotice") { _, reply ->
                scope.launch {
                    // On success it replies with, e.g., {"new_count":3}; on failure it replies
                    // with the error as errResponse2Json shapes it.
                    Moment.getNoticeData().fold({ reply.onResult(JSONObject().put("new_count", it.newCount).toString()) },
                        { reply.onResult(AccessTokenUtils.errResponse2Json(it.message ?: "notice failed")) })
                }
            }
            val delegate = JavascriptInterfaceDelegate(webView)
            // A second script object, next to the one JavaScriptBridgeWebView adds for itself; it
            // is cleaned up on dismiss.
            webView.addJavascriptInterface(delegate, "NativeBridge")
            // A page close that asks for confirmation goes through the Alert; otherwise the dialog
            // closes at once.
            DefaultJSBridgeManager.getInstance().register(NativeCloseHandler("nativeClose", host) { confirm ->
                if (confirm) Moment.closeMomentWithConfirmDialog { Alert() } else dismiss()
            })
            // Only open_id is passed, so the profile screen reads union_id as empty.
            DefaultJSBridgeManager.getInstance().register(OpenUserProfileDialogHandler("openUserProfile", host) { openId ->
                host.startActivity(Intent(host, UserProfileActivity::class.java).putExtra("open_id", openId))
            })
            val url = Uri.parse(TapMomentApi.netApi.url("/moment/v1/page")).buildUpon()
            // Each config entry becomes a query parameter built from its value's toString, e.g.
            // show_type=1; a null value becomes "null".
            config.keySet().forEach { url.appendQueryParameter(it, config.get(it).toString()) }
            webView.loadUrl(url.build().toString())
            // Announces appear, then runs the pending show callback.
            setOnShowListener {
                broadcast("appear")
                showCallback?.also { showCallback = null }?.invoke()
            }
            setOnDismissListener {
                // Cancelling first stops notice loads from replying into the web view that is
                // destroyed two lines below.
                scope.cancel()
                delegate.cleanup()
                webView.destroy()
                if (dialog === this) dialog = null
                broadcast("disappear")
            }
        }

        // Back goes through the same confirmation as a confirmed page close, instead of dismissing
        // directly.
        override fun onBackPressed() = Moment.closeMomentWithConfirmDialog { Alert() }
    }
}
