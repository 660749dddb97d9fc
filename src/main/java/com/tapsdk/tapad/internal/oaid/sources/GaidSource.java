/*
 * Supplies the device's Google advertising ID (GAID) to an OaidFetchCallback, subject to
 * OaidHelper's GAID-collection switch. fetchAsync first answers from the value stored in
 * OAIDFactory.gaid. If there is none, it starts one provider request per attempt flag. The
 * provider's answer is sanitized and checked again against the collection switch and the privacy
 * generation captured at the start. It is then stored in the factory and reported. Instances from
 * the no-arg constructor share one static attempt flag, while the other constructors take their
 * own provider factory and flag.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.oaid.IGetter;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.GmsImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GMS (Google Play Services) 广告 ID 采集源
 * <p>
 * 通过 IOAID 框架获取 GAID，获取成功后写入 OAIDFactory。
 */
public final class GaidSource implements OaidSource {

    private static final String TAG = "GaidSource";

    /**
     * Process-wide attempt flag shared by every instance made with the no-arg constructor. Once it
     * is set, later fetches only report getCached() until a policy-rejected result clears it
     * again.
     */
    private static final AtomicBoolean PROCESS_FETCH_ATTEMPTED = new AtomicBoolean(false);

    /**
     * Builds the IOAID provider for a context; the no-arg constructor uses GmsImpl::new.
     */
    public interface GmsProviderFactory {
        IOAID create(Context context);
    }

    private final GmsProviderFactory providerFactory;
    private final AtomicBoolean fetchAttempted;

    public GaidSource() {
        this(GmsImpl::new, PROCESS_FETCH_ATTEMPTED);
    }

    public GaidSource(GmsProviderFactory providerFactory) {
        // A fresh flag gives this instance attempt state that is independent of the process-wide
        // flag.
        this(providerFactory, new AtomicBoolean(false));
    }

    public GaidSource(GmsProviderFactory providerFactory, AtomicBoolean fetchAttempted) {
        this.providerFactory = providerFactory;
        this.fetchAttempted = fetchAttempted;
    }

    @Override
    public String getName() {
        return "GAID";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        // Captured before any async work, so the callback can test its result against the privacy
        // generation that was in effect when this fetch began.
        final long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            notifyCallback(callback, "");
            return;
        }
        String cached = getCached();
        if (!isEmpty(cached)) {
            notifyCallback(callback, cached);
            return;
        }
        // Only the caller that flips the flag from false to true starts a provider request. Any
        // concurrent or later caller gets getCached() at once, which is "" while the first request
        // is still pending.
        if (!fetchAttempted.compareAndSet(false, true)) {
            notifyCallback(callback, getCached());
            return;
        }

        try {
            final IOAID provider = providerFactory.create(context);
            provider.supported();
            provider.doGet(new IGetter() {
                @Override
                public void onOAIDGetComplete(String gaid) {
                    String sanitized = OaidValidator.sanitize(gaid);
                    if (!OaidHelper.getInstance().isGaidCollectionAllowed()
                            || !AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        // Clearing the flag lets a later fetchAsync try the provider again instead
                        // of being stuck on the cached path.
                        fetchAttempted.set(false);
                        notifyCallback(callback, "");
                        return;
                    }
                    // An empty sanitized value is still reported but is not stored, so a GAID
                    // already held by the factory is kept.
                    if (!isEmpty(sanitized)) {
                        OAIDFactory factory = OaidSourceHelper.getFactory(context);
                        if (factory != null) {
                            factory.setGaid(sanitized);
                        }
                    }
                    notifyCallback(callback, sanitized);
                }

                @Override
                public void onOAIDGetError(Exception exception) {
                    OAIDFactory factory = OaidSourceHelper.getFactory(context);
                    if (factory != null) {
                        factory.reportOAIDException(exception);
                    }
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            // A failure while creating or querying the provider is reported as an empty string.
            notifyCallback(callback, "");
        }
    }

    @Override
    public String getCached() {
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            return "";
        }
        // Reads the static field on OAIDFactory directly; null is normalised to "" so callers
        // never see null.
        String val = OAIDFactory.gaid;
        return val != null ? val : "";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
