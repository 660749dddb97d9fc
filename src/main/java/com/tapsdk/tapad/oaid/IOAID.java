package com.tapsdk.tapad.oaid;

/** A device advertising-ID provider. */
public interface IOAID {
    boolean supported();

    void doGet(IGetter getter);
}
