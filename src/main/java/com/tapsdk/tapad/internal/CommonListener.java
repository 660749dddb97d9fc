/*
 * Listener for errors given as a numeric code and message.
 */
package com.tapsdk.tapad.internal;

public interface CommonListener {
    void onError(int code, String message);
}
