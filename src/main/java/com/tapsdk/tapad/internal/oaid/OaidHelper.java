/*
 * Holds one process-wide OAID state that combines a developer-supplied value with values gathered
 * from six sources, and every getter returns an empty value (or false) when
 * AndroidPrivacyPolicy.allowsOaid fails. getOaid prefers the developer value in the atomic
 * snapshot, then the first non-empty cached value across the full chain. refreshForAdRequest
 * passes a refresh task to refreshAttempts.read. That task stores any controller-supplied OAID,
 * copies provider caches into the snapshot, then starts async prefetches of the provider chain
 * and, while no OAID is known, the fallback chain. Two in-flight flags keep at most one prefetch
 * of each sub-chain running at a time.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.sources.GaidSource;
import com.tapsdk.tapad.internal.oaid.sources.HostAppOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.LegacyCacheOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.ManufacturerOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.MsaOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.TapDbOaidSource;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.PrivacyFactCache;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OAID 统一管理中心
 */
public final class OaidHelper {

	/**
	 * Receives the refresh task's outcome: TRUE when the refresh ran, FALSE when the privacy check
	 * failed for the captured generation.
	 */
	private final PrivacyFactCache<Boolean> refreshAttempts = new PrivacyFactCache<>();
	/**
	 * Set by compareAndSet before scheduling and cleared on every exit path: not scheduled,
	 * generation rejected, exception, or chain completion.
	 */
	private final AtomicBoolean providerFetchInProgress = new AtomicBoolean(false);
	private final AtomicBoolean fallbackFetchInProgress = new AtomicBoolean(false);
	/**
	 * The snapshot is never mutated; it is replaced through compareAndSet loops so that concurrent
	 * developer and provider updates do not overwrite each other.
	 */
	private final AtomicReference<OaidSnapshot> snapshot =
			new AtomicReference<>(new OaidSnapshot("", "", ""));
	private volatile boolean gaidCollectionAllowed;

	/**
	 * The same source instances back both the full chain and the two sub-chains, so prefetching a
	 * sub-chain fills caches that sourceChain.getBestAvailable reads.
	 */
	private final MsaOaidSource msaSource = new MsaOaidSource();
	private final ManufacturerOaidSource manufacturerSource = new ManufacturerOaidSource();
	private final GaidSource gaidSource = new GaidSource();
	private final TapDbOaidSource tapDbSource = new TapDbOaidSource();
	private final HostAppOaidSource hostAppSource = new HostAppOaidSource();
	private final LegacyCacheOaidSource legacyCacheSource = new LegacyCacheOaidSource();

	/**
	 * Insertion order is priority order for getBestAvailable.
	 */
	private final OaidSourceChain sourceChain = new OaidSourceChain.Builder()
			.addSource(msaSource)
			.addSource(manufacturerSource)
			.addSource(gaidSource)
			.addSource(tapDbSource)
			.addSource(hostAppSource)
			.addSource(legacyCacheSource)
			.build();

	private final OaidSourceChain providerSourceChain = new OaidSourceChain.Builder()
			.addSource(msaSource)
			.addSource(manufacturerSource)
			.build();

	private final OaidSourceChain fallbackSourceChain = new OaidSourceChain.Builder()
			.addSource(gaidSource)
			.addSource(tapDbSource)
			.addSource(hostAppSource)
			.addSource(legacyCacheSource)
			.build();

	private OaidHelper() {
		this.gaidCollectionAllowed = false;
	}

	public static OaidHelper getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Has no privacy check and persists nothing; whatever sanitize returns, including an empty
	 * value, replaces the developer field.
	 */
	public void setDeveloperOaid(String gameOaid) {
		updateDeveloperOaid(OaidValidator.sanitize(gameOaid));
	}

	public void cacheCustomOaid(String oaid) {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return;
		}
		String validated = OaidValidator.sanitize(oaid);
		updateDeveloperOaid(validated);
		// An empty sanitized value still reaches the snapshot above but is never written to
		// storage.
		if (TextUtils.isEmpty(validated)) {
			return;
		}
		SafeSP sp = SafeSP.getSP("tap_cache");
		Context context = AppContextHolder.get();
		if (sp == null || context == null) {
			return;
		}
		String key = OAIDCrypto.deriveKey(context.getPackageName());
		String encrypted = OAIDCrypto.encrypt(validated, key);
		// The "oaid" key is removed only after encryption succeeds, so a failed encryption leaves
		// any existing entry in place.
		if (encrypted != null) {
			sp.putString("td_c7", encrypted);
			sp.remove("oaid");
		}
	}

	public String getGaid() {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return "";
		}
		return gaidSource.getCached();
	}

	public String getOaid() {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return "";
		}
		// A developer value overrides every source in the chain.
		String dev = snapshot.get().getDeveloperOaid();
		if (!dev.isEmpty()) {
			return dev;
		}
		return sourceChain.getBestAvailable();
	}

	public String getOaidManufacturer() {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return "";
		}
		return manufacturerSource.getCached();
	}

	public OaidSnapshot getSnapshot() {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return new OaidSnapshot("", "", "");
		}
		// Only copies already-cached provider values into the snapshot; it starts no fetch.
		refreshProviderOaids();
		return snapshot.get();
	}

	/** 开发者显式配置后允许 GAID 参与上报。 */
	public boolean isGaidCollectionAllowed() {
		return gaidCollectionAllowed && AndroidPrivacyPolicy.allowsOaid();
	}

	public void setGaidCollectionAllowed(boolean allowed) {
		this.gaidCollectionAllowed = allowed;
		// The setting is also forwarded to OAIDFactory, so both places see the same flag.
		OAIDFactory.setGaidCollectionAllowed(allowed);
	}

	/** 静默刷新 OAID/GAID 等运行会话事实，不触发额外广告业务请求。 */
	public void prefetchAllOaids(Context context) {
		refreshForAdRequest(context, null);
	}

	/** 通过 TapAd 广告请求入口刷新 OAID/GAID 等运行会话事实。 */
	public void refreshForAdRequest(Context context, TapAdCustomController customController) {
		// With no usable context nothing is refreshed, since both prefetch chains need one.
		Context safeContext = safeContext(context);
		if (safeContext == null) {
			return;
		}
		refreshAttempts.read(
				AndroidPrivacyPolicy::allowsOaid,
				AndroidPrivacyPolicy.collectionIntervalMs(),
				() -> refreshForAdRequestTask(customController, safeContext));
	}

	private Boolean refreshForAdRequestTask(TapAdCustomController customController, Context safeContext) {
		// Captured before the controller call so that every later allowsOaidResult check tests the
		// same generation.
		long generation = AndroidPrivacyPolicy.oaidGeneration();
		if (customController != null) {
			String custom;
			try {
				custom = customController.getDevOaid();
			} catch (Throwable ignored) {
				// A throwing controller is treated as returning an empty string, which
				// cacheCustomOaid then receives like any other value.
				custom = "";
			}
			if (AndroidPrivacyPolicy.allowsOaidResult(generation)) {
				cacheCustomOaid(custom);
			}
		}
		if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
			return Boolean.FALSE;
		}
		// The snapshot is first updated from the current caches; the provider prefetch updates it
		// again when its chain completes.
		refreshProviderOaids();
		prefetchProviderOaids(safeContext);
		prefetchFallbackOaids(safeContext);
		return Boolean.TRUE;
	}

	private void prefetchFallbackOaids(Context context) {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return;
		}
		// Skipped when any value is known, including a developer value, so fallback sources are
		// fetched only when nothing else is available.
		if (!TextUtils.isEmpty(getOaid())) {
			return;
		}
		if (!fallbackFetchInProgress.compareAndSet(false, true)) {
			return;
		}
		long generation = AndroidPrivacyPolicy.oaidGeneration();
		boolean scheduled = AsyncExecutor.tryExecuteIO(() -> {
			try {
				if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
					fallbackFetchInProgress.set(false);
					return;
				}
				// The flag is cleared only in the completion callback, which the chain fires after
				// all sources report back or its watchdog times out.
				fallbackSourceChain.prefetchAll(context, () -> fallbackFetchInProgress.set(false));
			} catch (Throwable t) {
				fallbackFetchInProgress.set(false);
			}
		});
		// When the executor refuses the task the flag is reset at once, so the next call can try
		// again.
		if (!scheduled) {
			fallbackFetchInProgress.set(false);
		}
	}

	private void prefetchProviderOaids(Context context) {
		if (!AndroidPrivacyPolicy.allowsOaid()) {
			return;
		}
		if (!providerFetchInProgress.compareAndSet(false, true)) {
			return;
		}
		long generation = AndroidPrivacyPolicy.oaidGeneration();
		boolean scheduled = AsyncExecutor.tryExecuteIO(() -> {
			try {
				if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
					providerFetchInProgress.set(false);
					return;
				}
				providerSourceChain.prefetchAll(context, () -> {
					try {
						if (AndroidPrivacyPolicy.allowsOaidResult(generation)) {
							refreshProviderOaids();
						}
					} catch (Throwable ignored) {
					} finally {
						// Cleared in finally so that a failing snapshot refresh cannot leave
						// provider prefetching blocked for good.
						providerFetchInProgress.set(false);
					}
				});
			} catch (Throwable t) {
				providerFetchInProgress.set(false);
			}
		});
		if (!scheduled) {
			providerFetchInProgress.set(false);
		}
	}

	private void refreshProviderOaids() {
		// Caches are read once, outside the loop; a failed compareAndSet retries only the merge
		// onto the newer snapshot.
		String manufacturerOaid = manufacturerSource.getCached();
		String msaOaid = msaSource.getCached();
		OaidSnapshot current;
		OaidSnapshot updated;
		do {
			current = snapshot.get();
			updated = current.withProviderOaids(msaOaid, manufacturerOaid);
		} while (!snapshot.compareAndSet(current, updated));
	}

	private Context safeContext(Context context) {
		if (context != null) {
			// The application context is used so that async work does not hold a caller's
			// shorter-lived context.
			return context.getApplicationContext();
		}
		if (AppContextHolder.appContext != null) {
			return AppContextHolder.appContext;
		}
		return null;
	}

	private void updateDeveloperOaid(String developerOaid) {
		OaidSnapshot current;
		OaidSnapshot updated;
		do {
			current = snapshot.get();
			updated = current.withDeveloperOaid(developerOaid);
		} while (!snapshot.compareAndSet(current, updated));
	}

	public static final class Holder {
		/**
		 * Created on first access to Holder, which happens on the first getInstance call.
		 */
		static final OaidHelper INSTANCE = new OaidHelper();

		private Holder() {}
	}
}
