package com.tapsdk.tapad.internal.runtime;

import android.util.Log;

/**
 * Loads the native core library once per process. A missing or broken library is logged and
 * remembered, never thrown, so DirichletRuntime's class initializer always completes; the native
 * methods then fail on their own and their callers fall back.
 */
public final class NativeLibraryLoader {
    private static final String LIBRARY = "dirichlet";
    private static boolean attempted;

    private NativeLibraryLoader() {
    }

    public static synchronized void load() {
        if (attempted) {
            return;
        }
        attempted = true;
        try {
            System.loadLibrary(LIBRARY);
        } catch (Throwable error) {
            Log.w("NativeLibraryLoader", "native core library unavailable: " + error);
        }
    }
}
