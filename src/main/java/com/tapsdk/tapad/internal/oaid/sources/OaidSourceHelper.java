package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.lang.reflect.Method;

/** Shared by the OAID sources. */
public final class OaidSourceHelper {
    private OaidSourceHelper() {
    }

    public static OAIDFactory getFactory(Context context) {
        return context == null ? null : OAIDFactory.getInstance();
    }

    /**
     * Asks a vendor identity class, reached only by reflection, for its OAID through an instance
     * method {@code methodName(Context)}. "" when the class is absent or the call fails.
     */
    static String readByReflection(Context context, String className, String methodName) {
        try {
            Class<?> type = Class.forName(className);
            Method method = type.getMethod(methodName, Context.class);
            Object value = method.invoke(type.getDeclaredConstructor().newInstance(), context);
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
