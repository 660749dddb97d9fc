package com.tapsdk.tapad.exceptions;

/** A load failure detected on the client, with its public error code. */
public class ClientException extends AdException {
    public ClientException(int code, String message) {
        super(code, message);
    }
}
