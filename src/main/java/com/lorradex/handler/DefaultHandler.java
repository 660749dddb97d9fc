package com.lorradex.handler;

import android.util.SparseArray;

import java.util.function.Function;

/** The handler a CallDispatcher uses when given none: it takes every call and returns no value. */
public final class DefaultHandler {
    public static final Function<SparseArray<Object>, Object> DEFAULT = params -> null;

    private DefaultHandler() {
    }
}
