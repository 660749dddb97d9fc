package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

/**
 * The OAID of the device maker's identity service, a vendor class of the system image reached only
 * by reflection; where it is absent the source stays empty.
 */
public final class ManufacturerOaidSource extends CachedOaidSource {
    public ManufacturerOaidSource() {
        super("Manufacturer");
    }

    @Override
    String read(Context context) {
        return OaidSourceHelper.readByReflection(context, "com.android.id.impl.IdProviderImpl", "getOAID");
    }
}
