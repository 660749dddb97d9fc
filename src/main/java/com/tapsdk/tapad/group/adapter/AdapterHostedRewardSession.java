/*
 * A reward session the provider shows itself from an Activity.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterHostedRewardSession extends AdapterRewardSession {
    void show(Activity activity);
}
