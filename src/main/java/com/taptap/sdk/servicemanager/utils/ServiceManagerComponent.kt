package com.taptap.sdk.servicemanager.utils

/**
 * The service manager's component: a module names it before looking up services so that the
 * manager is loaded first. Services are registered by TapTapSdk.init, so it holds nothing more.
 */
object ServiceManagerComponent
