/*
 * Receives the result of an asynchronous advertising-ID lookup: either the ID string or the
 * exception that stopped it.
 */
package com.tapsdk.tapad.oaid;

public interface IGetter {
    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(Exception exception);
}
