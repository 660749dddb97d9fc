package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

/**
 * The OAID of the industry alliance (MSA) identity service's supplier, reached only by
 * reflection; where it is absent the source stays empty.
 */
public final class MsaOaidSource extends CachedOaidSource {
    public MsaOaidSource() {
        super("MSA");
    }

    @Override
    String read(Context context) {
        return OaidSourceHelper.readByReflection(context, "com.bun.miitmdid.supplier.msa.MsaClient", "getOAID");
    }
}
