/*
 * A checked exception that carries a numeric error code beside its message.
 */
package com.tapsdk.tapad.exceptions;

public class AdException extends Exception {
    public final int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }
}
