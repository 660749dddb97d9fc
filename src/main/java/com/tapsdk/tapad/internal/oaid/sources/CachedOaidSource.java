package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;

/** A source whose fetch reads its provider once and keeps the last valid OAID it got. */
abstract class CachedOaidSource implements OaidSource {
    private final String name;
    private volatile String cachedValue = "";

    CachedOaidSource(String name) {
        this.name = name;
    }

    /** The provider's OAID, or "" when it has none. */
    abstract String read(Context context);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        String oaid = OaidValidator.sanitize(read(context));
        if (!oaid.isEmpty()) {
            cachedValue = oaid;
        }
        if (callback != null) {
            callback.onComplete(oaid);
        }
    }

    @Override
    public String getCached() {
        return cachedValue;
    }
}
