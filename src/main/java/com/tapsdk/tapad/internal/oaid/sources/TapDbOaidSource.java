package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

/**
 * The OAID the host's analytics SDK collected. That SDK is outside code and not part of this
 * build, so the source has nothing to read and the chain goes on.
 */
public final class TapDbOaidSource extends CachedOaidSource {
    public TapDbOaidSource() {
        super("TapDb");
    }

    @Override
    String read(Context context) {
        return "";
    }
}
