package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.adapter.AdapterBannerLoader;
import com.tapsdk.tapad.group.adapter.AdapterBannerSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

/** Loads one GDT banner: the banner view is built on the main thread and reports the load itself. */
public final class TapGDTBannerLoader implements AdapterBannerLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterBannerSession> callback) {
        if (!(context instanceof Activity)) {
            callback.onFailure(-1, "GDT banner needs an Activity");
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> new TapGDTBannerSession((Activity) context, request, callback).load());
    }
}
