package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;

public interface AdapterBannerSession extends AdapterAdSession {
    View getView();

    /** Puts the banner on the activity itself; adapters that cannot return false. */
    default boolean show(Activity activity, int position, int offset) {
        return false;
    }
}
