package com.taptap.sdk.servicemanager.annotation

/** Marks a class as the implementation of a module's service interface. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service
