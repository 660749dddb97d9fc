package com.tapsdk.tapad.internal.oaid.sources;

/** The OAID of the industry alliance (MSA) identity service's supplier. */
public final class MsaOaidSource extends ReflectedOaidSource {
    public MsaOaidSource() {
        super("MSA", "com.bun.miitmdid.supplier.msa.MsaClient");
    }
}
