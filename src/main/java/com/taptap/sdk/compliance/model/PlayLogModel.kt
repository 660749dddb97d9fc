package com.taptap.sdk.compliance.model

/** The play session the heartbeats report on; a new one for each anti-addiction config fetch. */
internal object PlayLogModel {
    var sessionId: String = ""
}
