package com.taptap.sdk.compliance.internal

/**
  * Lazy initializer that creates the application lifecycle callback.
  */
internal object AppLifecycleCallbackInitializer : (() -> AppLifecycleCallback) {
    /**
     * Builds a new callback on every call; callers must cache the result.
     */
    override fun invoke(): AppLifecycleCallback = AppLifecycleCallback()
}
