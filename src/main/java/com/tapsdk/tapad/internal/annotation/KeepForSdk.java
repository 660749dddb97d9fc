package com.tapsdk.tapad.internal.annotation;

import java.lang.annotation.Documented;

/** Marks public SDK entry points that code shrinking must keep. */
@Documented
public @interface KeepForSdk {
}
