/*
 * Delivers a load's result: the loaded sessions, or an error code and message.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.List;

public interface AdapterLoadCallback<S> {
    void onSuccess(List<S> sessions);

    void onFailure(int code, String message);
}
