package com.taptap.sdk.cloudsave.internal.extensions

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO +
    CoroutineExceptionHandler { _, e -> TapLogger.loge("TapCloudSave", throwable = e) })

/** Runs [block] in the background, off the caller's thread; a failure of one block ends only it (logged). */
internal fun runAsync(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)
