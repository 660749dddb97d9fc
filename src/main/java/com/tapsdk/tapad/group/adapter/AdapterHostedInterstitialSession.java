/*
 * An interstitial session the provider shows itself from an Activity.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterHostedInterstitialSession extends AdapterInterstitialSession {
    void show(Activity activity);
}
