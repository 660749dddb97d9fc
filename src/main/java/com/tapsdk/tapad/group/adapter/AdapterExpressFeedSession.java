/*
 * An express feed session; by default the Activity overload of render ignores the activity.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

public interface AdapterExpressFeedSession extends AdapterAdSession {
    void render(AdapterExpressFeedRenderOptions options);

    default void render(Activity activity, AdapterExpressFeedRenderOptions options) {
        render(options);
    }
}
