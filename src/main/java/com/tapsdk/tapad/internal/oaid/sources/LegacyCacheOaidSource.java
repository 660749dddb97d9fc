package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/**
 * The OAID kept in "tap_cache" by earlier runs: the encrypted "td_c7" entry, else the older plain
 * "oaid" entry.
 */
public final class LegacyCacheOaidSource implements OaidSource {
    private volatile String cachedValue = "";

    @Override
    public String getName() {
        return "LegacyCache";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        String oaid = read(context);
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

    private static String read(Context context) {
        SafeSP sp = SafeSP.getSP("tap_cache");
        if (sp == null || context == null) {
            return "";
        }
        String encrypted = sp.getString("td_c7", "");
        if (!TextUtils.isEmpty(encrypted)) {
            String plain = OAIDCrypto.decrypt(encrypted, OAIDCrypto.deriveKey(context.getPackageName()));
            if (!TextUtils.isEmpty(OaidValidator.sanitize(plain))) {
                return OaidValidator.sanitize(plain);
            }
        }
        return OaidValidator.sanitize(sp.getString("oaid", ""));
    }
}
