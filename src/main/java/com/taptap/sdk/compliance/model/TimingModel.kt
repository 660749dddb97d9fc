package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.internal.TapComplianceInternal
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Sends a heartbeat every interval while the game is in front and the player may play. */
internal object TimingModel {
    private var interval = 120
    private var job: Job? = null
    private val scope = MainScope()

    fun setTimingInterval(seconds: Int) {
        interval = seconds
    }

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                delay(interval * 1000L)
                TapComplianceInternal.heartbeat(interval)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
