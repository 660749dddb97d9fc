/*
 * Builds an analytics event from an action name plus an optional page, object type and three
 * string maps, then reports it as a business log through the open-log service. Each Builder call
 * replaces its TrackParams with a modified copy, and build() passes the result to the private
 * constructor. submit() launches a coroutine in which submitInternal flattens the params into a
 * string map, logs it and forwards it to the open-log instance obtained at construction.
 */
package com.taptap.sdk.leaderboard.event

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

private const val TAG = "TapLeaderboard"

private const val VERSION = "4.9.4"

class DefaultTrackEvent private constructor(
    override val trackParams: TrackEvent.TrackParams
) : TrackEvent {

    private constructor(builder: Builder) : this(builder.params)

    /**
     * Each event instance creates its own single-thread executor, named after TAG, as the scope's
     * dispatcher.
     */
    override val coroutineScope = CoroutineScope(
        Executors.newSingleThreadExecutor {
            Thread(TAG)
        }.asCoroutineDispatcher()
    )

    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }

    /**
     * Initialised during construction, so the lazy service lookup runs as soon as an event is
     * built.
     */
    private val openLog: ITapOpenlog? = openLogService.obtainOpenlog(TAG, VERSION)

    private fun submitInternal() {
        val params = hashMapOf<String, String>()
        // Empty fields are left out of the map entirely rather than sent as empty strings.
        if (trackParams.page.isNotEmpty()) {
            params["page"] = trackParams.page
        }
        if (trackParams.objectType.isNotEmpty()) {
            params["object_type"] = trackParams.objectType
        }
        if (trackParams.ctx.isNotEmpty()) {
            val data = TapJson.tryEncodeToString(trackParams.ctx)
            // If JSON encoding returns null, a fixed marker string is sent in place of the map.
            params["ctx"] = data ?: "json convert error"
        }
        if (trackParams.extras.isNotEmpty()) {
            val data = TapJson.tryEncodeToString(trackParams.extras)
            params["extra"] = data ?: "json convert error"
        }
        if (trackParams.args.isNotEmpty()) {
            val data = TapJson.tryEncodeToString(trackParams.args)
            params["args"] = data ?: "json convert error"
        }
        TapLogger.logi(TAG, "reportBizLog: action=${trackParams.action}, params=$params")
        // When no open-log instance was obtained, the event is logged locally but not reported.
        openLog?.reportBusinessLog(
            action = trackParams.action,
            params = params
        )
    }

    override fun submit() {
        // Dispatchers.Default overrides the scope's single-thread dispatcher for this coroutine.
        coroutineScope.launch(Dispatchers.Default) {
            submitInternal()
        }
    }

    class Builder(action: String) {
        var params =
            TrackEvent.TrackParams(
                action
            )
            private set

        fun page(page: String) = apply {
            params = params.reduce { r -> r.copy(page = page) }
        }

        fun objectType(objectType: String) = apply {
            params = params.reduce { r -> r.copy(objectType = objectType) }
        }

        fun putCtx(key: String, value: String) = apply {
            params = params.reduce { r ->
                r.copy(ctx = r.ctx + (key to value))
            }
        }

        fun putExtras(key: String, value: String) = apply {
            params = params.reduce { r ->
                r.copy(extras = r.extras + (key to value))
            }
        }

        /**
         * Unlike the other put methods, args accepts null values.
         */
        fun putArgs(key: String, value: String?) = apply {
            params = params.reduce { r ->
                r.copy(args = r.args + (key to value))
            }
        }

        fun build() = DefaultTrackEvent(this)
    }
}
