/*
 * Turns one track event's parameters into a flat string map and hands it to the registered log
 * service off the main thread.
 */
package com.taptap.sdk.profile.internal.track.event

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.json.toJson
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** A profile page event sent to the SDK's log server (empty fields left out, maps as JSON). */
internal class ProfileTrackEvent(override val trackParams: TrackEvent.TrackParams) : TrackEvent {
    /**
     * Each event gets its own IO scope.
     */
    override val coroutineScope = CoroutineScope(Dispatchers.IO)

    override fun submit() {
        val params = linkedMapOf<String, String>()
        with(trackParams) {
            // Insertion order is kept: page, object_type, then ctx, extra and args. For example,
            // page "user_profile" with only ctx filled sends just page and ctx.
            if (page.isNotEmpty()) params["page"] = page
            if (objectType.isNotEmpty()) params["object_type"] = objectType
            // Empty maps are left out; a map that can't be converted is sent as the text "json
            // convert error" instead of being dropped.
            mapOf("ctx" to ctx, "extra" to extras, "args" to args).forEach { (key, map) ->
                if (map.isNotEmpty()) params[key] = map.toJson() ?: "json convert error"
            }
        }
        // With no log service registered, nothing is sent and no error is raised.
        coroutineScope.launch {
            (ServiceManager.getService(OpenLogService::class.java) as OpenLogService?)
                ?.obtainOpenlog("TapProfile", "4.9.4")?.reportBusinessLog(trackParams.action, params)
        }
    }
}
