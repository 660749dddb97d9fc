/*
 * How an initializer reports that its SDK started, or failed with a code and message.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterInitCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
