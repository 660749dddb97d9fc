package com.taptap.sdk.compliance.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.ServiceManager

/**
  * Lazy initializer that looks up the OpenLogService from the ServiceManager.
  */
internal object OpenLogServiceInjector : (() -> OpenLogService) {
    /**
     * An absent service makes this cast throw instead of returning null.
     */
    override fun invoke(): OpenLogService =
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
}
