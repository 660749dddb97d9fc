package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidSource;

/**
 * The OAID the host's analytics SDK collected. That SDK is outside code and not part of this
 * build, so nothing fills this source: a fetch reports the (empty) cache and the chain goes on.
 */
public final class TapDbOaidSource implements OaidSource {
    private volatile String cachedValue = "";

    @Override
    public String getName() {
        return "TapDb";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        if (callback != null) {
            callback.onComplete(cachedValue);
        }
    }

    @Override
    public String getCached() {
        return cachedValue;
    }
}
