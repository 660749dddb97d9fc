/*
 * Obtains an OAID from the host app through ExpOAIDClient in two async steps, init and then
 * fetchOAID, and keeps the first non-empty sanitized value in a per-instance memory cache. The
 * privacy generation is captured when the fetch starts, and each step re-checks it, reporting ""
 * once the policy no longer allows the result. A non-zero response code at either step also ends
 * with "". There is no attempt flag, so fetches made before the cache fills each run init and
 * fetch.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.ExpOAIDClient;
import com.tapsdk.tapad.internal.oaid.OAIDResult;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

/**
 * 宿主 App OAID 采集源
 * <p>
 * 通过 ExpOAIDClient 获取 OAID，并维护内存缓存。
 */
public final class HostAppOaidSource implements OaidSource {

    private static final String TAG = "HostAppOaidSource";

    private final ExpOAIDClient client;
    /**
     * volatile so a value written inside the client callbacks is visible to threads calling
     * getCached or fetchAsync.
     */
    private volatile String cachedValue = "";

    public HostAppOaidSource() {
        this.client = new ExpOAIDClient();
    }

    @Override
    public String getName() {
        return "HostApp";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        final long generation = AndroidPrivacyPolicy.oaidGeneration();
        // Checked before the cache, so a value that is already cached is also withheld while the
        // policy disallows results.
        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }
        if (!TextUtils.isEmpty(cachedValue)) {
            notifyCallback(callback, cachedValue);
            return;
        }

        client.init(initResult -> {
            if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                notifyCallback(callback, "");
                return;
            }
            // Response code 0 is treated as success; any other code ends the fetch with "" and
            // skips fetchOAID.
            if (initResult.getResponseCode() != 0) {
                notifyCallback(callback, "");
                return;
            }
            client.fetchOAID((fetchResult, oaid) -> {
                if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                    notifyCallback(callback, "");
                    return;
                }
                if (fetchResult.getResponseCode() == 0) {
                    String sanitized = OaidValidator.sanitize(oaid);
                    // Only non-empty results are cached, so a value that sanitizes to empty never
                    // overwrites an earlier good one.
                    if (!TextUtils.isEmpty(sanitized)) {
                        cachedValue = sanitized;
                    }
                    notifyCallback(callback, sanitized);
                } else {
                    notifyCallback(callback, "");
                }
            }, context);
        }, context);
    }

    @Override
    public String getCached() {
        return cachedValue;
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
