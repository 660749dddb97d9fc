/*
 * Each of the five send methods builds a two-entry SparseArray and passes it to one shared handler
 * function, whose return value is dropped. The array holds a distinct numeric call code and
 * Void.class, each under a fixed key.
 */
package com.lorradex.dispatch;

import android.os.Bundle;
import android.util.SparseArray;

import com.lorradex.handler.DefaultHandler;
import com.lorradex.meta.SdkVersion;

import java.util.function.Function;

/**
 * Forwards each call to the handler as a SparseArray holding a numeric call code.
 */
@SdkVersion({0, 1, 1130, 37})
public class CallDispatcher {
    public final Function<SparseArray<Object>, Object> handler;

    public CallDispatcher(Function<SparseArray<Object>, Object> handler) {
        // A null argument is replaced by DefaultHandler.DEFAULT, so every send method uses one
        // handler fixed at construction.
        this.handler = handler == null ? DefaultHandler.DEFAULT : handler;
    }

    public void sendCreate(Bundle savedInstanceState) {
        // Capacity 2 matches the two entries put below. Only the call code differs between send
        // methods, running from 131101 for create up to 131105 for update.
        SparseArray<Object> params = new SparseArray<>(2);
        params.put(-99999987, 131101);
        params.put(-99999985, Void.class);
        // Whatever the handler returns is discarded, since these methods return void.
        handler.apply(params);
    }

    public void sendRestore(Bundle savedInstanceState) {
        SparseArray<Object> params = new SparseArray<>(2);
        params.put(-99999987, 131102);
        params.put(-99999985, Void.class);
        handler.apply(params);
    }

    public void sendSave(Bundle savedInstanceState) {
        SparseArray<Object> params = new SparseArray<>(2);
        params.put(-99999987, 131103);
        params.put(-99999985, Void.class);
        handler.apply(params);
    }

    public void sendRefresh() {
        SparseArray<Object> params = new SparseArray<>(2);
        params.put(-99999987, 131104);
        params.put(-99999985, Void.class);
        handler.apply(params);
    }

    public void sendUpdate() {
        SparseArray<Object> params = new SparseArray<>(2);
        params.put(-99999987, 131105);
        params.put(-99999985, Void.class);
        handler.apply(params);
    }
}
