package com.tapsdk.tapad.group;

/** Base of every mediation listener: a load or show that ends without an ad. */
public interface CommonListener {
    void onError(int code, String message);
}
