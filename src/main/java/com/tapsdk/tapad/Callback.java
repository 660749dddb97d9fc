/*
 * Reports how an action ended: success, or an AdException with code.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.exceptions.AdException;

public interface Callback {
    void onSuccess();

    void onError(AdException exception);
}
