/*
 * A splash session the provider shows inside a given container.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.ViewGroup;

public interface AdapterHostedSplashSession extends AdapterSplashSession {
    void show(ViewGroup container);
}
