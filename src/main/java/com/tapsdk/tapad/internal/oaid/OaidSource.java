package com.tapsdk.tapad.internal.oaid;

import android.content.Context;

/** One place an OAID can come from; fetchAsync fills the cache that getCached reads. */
public interface OaidSource {
    String getName();

    void fetchAsync(Context context, OaidFetchCallback callback);

    /** The last value fetched, or "" when none. */
    String getCached();

    interface OaidFetchCallback {
        void onComplete(String oaid);
    }
}
