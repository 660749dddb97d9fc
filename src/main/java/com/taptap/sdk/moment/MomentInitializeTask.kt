/*
 * Runs at SDK startup after the gid, db and login tasks and wires the moment module to the host
 * app. It stores the region and client id in TapMomentInternal, initializes TapTapMomentPlatform,
 * then turns activity pause and resume events and local broadcast actions into numeric codes
 * passed to TapTapMoment.tapMomentCallback. Publish outcomes are also reported to MomentTracker
 * with the current publish session id. Because the callback is looked up each time an event
 * arrives, a callback set after execute still gets later events.
 */
package com.taptap.sdk.moment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.moment.legacy.utils.SimpleLocalBroadcastManager
import com.taptap.sdk.moment.legacy.utils.TapTapMomentPlatform
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
    dependsOn = [
        "com.taptap.sdk.gid.GidInitializeTask",
        "com.taptap.sdk.db.DBInitializeTask",
        "com.taptap.sdk.login.LoginInitializeTask"
    ]
)
class MomentInitializeTask : InitializeTask {

    override fun execute(context: Context, options: TapTapSdkOptions) {
        // These are set first because code such as openTapMoment and getNoticeData reads clientId.
        TapMomentInternal.regionType = options.region
        TapMomentInternal.clientId = options.clientId
        TapTapMomentPlatform.init(context)
        TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(object :
            TapActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                // Every activity pause sends 500 and every resume sends 600, both with an empty
                // message.
                TapTapMoment.tapMomentCallback?.onCallback(500, "")

            }

            override fun onActivityResumed(activity: Activity) {
                TapTapMoment.tapMomentCallback?.onCallback(600, "")

            }
        })
        registerBroadcast()
        // 40000 reaches the game only if a callback was already set when execute runs.
        TapTapMoment.tapMomentCallback?.onCallback(40000, "")
        MomentTracker.trackInit()
    }


    private fun registerBroadcast() {
        SimpleLocalBroadcastManager.getInstance().let {
            // The old receiver is cleared before the new one is registered, which matters if
            // execute runs more than once.
            it.unRegisterReceiver()
            it.registerReceiver { action, extra ->
                TapTapMoment.tapMomentCallback?.let { callback ->
                    action?.let {
                        // Broadcasts are dropped when no callback is set or the action is null,
                        // and unknown actions match no branch and are ignored.
                        when (action) {
                            "scene_event.moment.taptap.action" -> {
                                // The extra is cast as a nullable String, so a missing key passes
                                // null, but a non-String value would throw ClassCastException.
                                val event = extra["event"] as String?
                                callback.onCallback(70000, event)
                            }
                            "login_success.moment.taptap.action" -> {
                                // The login token is passed to the game as the message of code
                                // 60000.
                                val token = extra["token"] as String?
                                callback.onCallback(60000, token)
                            }
                            "publish_success.moment.taptap.action" -> {
                                MomentTracker.trackSuccess("publish", TapMomentInternal.currentPublishSessionId)
                                callback.onCallback(10000, "")
                            }
                            "publish_fail.moment.taptap.action" -> {
                                // A publish failure is tracked with no extra fields, code -1 and a
                                // fixed message before 10100 is sent.
                                MomentTracker.trackFail(
                                    "publish",
                                    TapMomentInternal.currentPublishSessionId,
                                    emptyMap(),
                                    -1,
                                    "publish fail"
                                )
                                callback.onCallback(10100, "")
                            }
                            "publish_cancel.moment.taptap.action" -> {
                                MomentTracker.trackCancel("publish", TapMomentInternal.currentPublishSessionId)
                                callback.onCallback(10200, "")
                            }
                            "appear.moment.taptap.action" -> {
                                // Appear and disappear map to 30000 and 30100.
                                callback.onCallback(30000, "")
                            }
                            "disappear.moment.taptap.action" -> {
                                callback.onCallback(30100, "")
                            }
                            "close_cancel.moment.taptap.action" -> {
                                // Close cancel and close confirm map to 50000 and 50100.
                                callback.onCallback(50000, "")
                            }
                            "close_confirm.moment.taptap.action" -> {
                                callback.onCallback(50100, "")
                            }
                        }

                    }

                }
            }
        }
    }
}
