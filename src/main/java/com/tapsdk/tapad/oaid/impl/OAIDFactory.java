package com.tapsdk.tapad.oaid.impl;

/** Keeps the GAID that the GMS provider delivered, and the last provider error. */
public final class OAIDFactory {
    public static volatile String gaid;
    private static volatile boolean gaidCollectionAllowed;
    private static final OAIDFactory INSTANCE = new OAIDFactory();

    private volatile Exception lastException;

    private OAIDFactory() {
    }

    public static OAIDFactory getInstance() {
        return INSTANCE;
    }

    /** Turning collection off drops the GAID already kept. */
    public static void setGaidCollectionAllowed(boolean allowed) {
        gaidCollectionAllowed = allowed;
        if (!allowed) {
            gaid = null;
        }
    }

    public void setGaid(String value) {
        if (gaidCollectionAllowed) {
            gaid = value;
        }
    }

    public void reportOAIDException(Exception exception) {
        lastException = exception;
    }
}
