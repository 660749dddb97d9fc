package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;

/**
 * An OAID from a device identity service reached only by reflection, through an instance method
 * getOAID(Context) of the service's class. Where the class is absent the source stays empty.
 */
abstract class ReflectedOaidSource implements OaidSource {
    private final String name;
    private final String className;
    private volatile String cachedValue = "";

    ReflectedOaidSource(String name, String className) {
        this.name = name;
        this.className = className;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        String oaid = OaidValidator.sanitize(
                OaidSourceHelper.readByReflection(context, className, "getOAID"));
        if (!oaid.isEmpty()) {
            cachedValue = oaid;
        }
        if (callback != null) {
            callback.onComplete(oaid);
        }
    }

    @Override
    public String getCached() {
        return cachedValue;
    }
}
