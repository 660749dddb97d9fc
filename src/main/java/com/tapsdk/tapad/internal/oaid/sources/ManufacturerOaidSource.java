package com.tapsdk.tapad.internal.oaid.sources;

/** The OAID of the device maker's identity service (a vendor class of the system image). */
public final class ManufacturerOaidSource extends ReflectedOaidSource {
    public ManufacturerOaidSource() {
        super("Manufacturer", "com.android.id.impl.IdProviderImpl");
    }
}
