package com.taptap.sdk.startup.annotation

/** Names (full class names) of the InitializeTasks that must run before the annotated one. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Initialize(val dependsOn: Array<String> = [])
