package com.tapsdk.tapad;

import android.content.Context;

import java.util.Map;

/** Set by the publisher: may take over an ad's navigation; returns true when it did. */
public interface MediaPreConversionHook {
    boolean handleNavigationIfEligible(Context context, Map<String, Object> params);
}
