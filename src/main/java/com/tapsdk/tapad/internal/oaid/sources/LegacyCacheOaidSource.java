package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/**
 * The OAID kept in "tap_cache" by earlier runs: the encrypted "td_c7" entry, else the older plain
 * "oaid" entry.
 */
public final class LegacyCacheOaidSource extends CachedOaidSource {
    public LegacyCacheOaidSource() {
        super("LegacyCache");
    }

    @Override
    String read(Context context) {
        SafeSP sp = SafeSP.getSP("tap_cache");
        if (sp == null || context == null) {
            return "";
        }
        String encrypted = sp.getString("td_c7", "");
        String plain = TextUtils.isEmpty(encrypted) ? null
                : OAIDCrypto.decrypt(encrypted, OAIDCrypto.deriveKey(context.getPackageName()));
        return OaidValidator.isValid(plain) ? plain : sp.getString("oaid", "");
    }
}
