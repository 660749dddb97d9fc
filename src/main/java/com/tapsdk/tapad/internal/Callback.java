/*
 * Result callback: onSuccess with a value, onFail with an exception.
 */
package com.tapsdk.tapad.internal;

public interface Callback<T> {
    void onSuccess(T value);

    void onFail(Exception e);
}
