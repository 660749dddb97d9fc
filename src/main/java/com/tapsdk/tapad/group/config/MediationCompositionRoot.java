/*
 * Singleton that runs SDK initialization in epochs. Each init gets a new epoch number, asks the
 * control bridge for the origin, turns its adapter commands into bindings and hands them to the
 * registry coordinator under that epoch. Only the latest epoch's listener is called, and at most
 * once, whether the result comes from a control error, bad commands or the coordinator.
 * prepareLoad and the settings path read the coordinator without locking and fall back to empty or
 * no-op behavior before any init.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wires mediation together. init asks the control layer for the origin; its adapter_commands
 * name the networks to start, each {network_type, app_id, app_name, theme, allow_show_notify,
 * direct_download_network_type, support_multi_process, personalized_ad,
 * show_adn_version_mismatch_toast}. The registry coordinator then starts them, and its terminal
 * outcome is the init result. Each init is one epoch; loads go out with the ready networks of the
 * current epoch.
 */
public final class MediationCompositionRoot {
    private static final MediationCompositionRoot INSTANCE = new MediationCompositionRoot();
    private static final int INVALID_ADAPTER_COMMANDS = -9501;

    /**
     * Source of epoch numbers; the first init gets 1.
     */
    private final AtomicLong epochs = new AtomicLong();
    private volatile AdapterRegistryCoordinator coordinator;
    /**
     * complete compares results against this epoch and pendingListener to drop results from
     * superseded inits.
     */
    private volatile long pendingEpoch;
    private volatile DirichletSdk.InitListener pendingListener;

    private MediationCompositionRoot() {
    }

    public static MediationCompositionRoot getInstance() {
        return INSTANCE;
    }

    public void init(Context context, DirichletAdConfig config, DirichletSdk.InitListener listener) {
        // The coordinator is created on the first init, reused by all later ones, and reports its
        // outcomes through complete.
        AdapterRegistryCoordinator registry = coordinator(context);
        long epoch = epochs.incrementAndGet();
        // Set before initializeOrigin so any callback from it sees this epoch. A second init
        // overwrites both values, and the earlier listener is then never called.
        pendingEpoch = epoch;
        pendingListener = listener;
        MediationControlBridge.initializeOrigin(context, epoch, config, new MediationControlBridge.Callback() {
            @Override
            public void onReady(JSONObject commands) {
                MediationTelemetryHost.onOriginReady();
                List<AdapterRegistryCoordinator.Binding> bindings;
                try {
                    // Any parse failure, such as a missing adapter_commands array or one bad
                    // entry, rejects the whole list with INVALID_ADAPTER_COMMANDS and leaves the
                    // coordinator untouched.
                    bindings = bindings(commands.getJSONArray("adapter_commands"), config);
                } catch (Throwable invalid) {
                    complete(epoch, false, INVALID_ADAPTER_COMMANDS, "adapter commands invalid");
                    return;
                }
                // The coordinator finishes this epoch later through complete; nothing here reports
                // success.
                registry.replace(epoch, bindings);
            }

            @Override
            public void onError(int code, String reason, Throwable throwable) {
                complete(epoch, false, code, reason);
            }
        });
    }

    public void prepareLoad(Context context, DirichletAdRequest request, AdType adType,
                            MediationControlBridge.Callback callback) {
        AdapterRegistryCoordinator registry = coordinator;
        // Before any init there is no coordinator, so the load goes out with the empty ready set.
        AdapterRegistryCoordinator.ReadyAdapters ready = registry == null
                ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY : registry.readyAdapters();
        MediationControlBridge.prepareLoad(context, request, adType, ready.registryEpoch, ready.networkIds, callback);
    }

    /** Stores the setting in the core, then refreshes the started networks with the new projection. */
    public void putMediaGlobalSettings(String group, String settings) {
        boolean stored;
        try {
            // An error thrown by the core counts as not stored, so the refresh is skipped.
            stored = DirichletRuntime.putPublisherSetting(group, settings);
        } catch (Throwable unavailable) {
            stored = false;
        }
        AdapterRegistryCoordinator registry = coordinator;
        // With no coordinator there is nothing to refresh, though the setting stays stored in the
        // core.
        if (!stored || registry == null) {
            return;
        }
        // The projection is refused on the main thread, so it runs on the runtime queue.
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            MediationRuntimeCoreBridge.Result projection = MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
            // A failed projection leaves the networks on their previous settings and reports no
            // error.
            if (projection.isSuccess()) {
                registry.updatePublisherSettings(projection.output, group, settings);
            }
        });
    }

    /**
     * Synchronized so concurrent first inits share one coordinator, which receives the context of
     * the first init.
     */
    private synchronized AdapterRegistryCoordinator coordinator(Context context) {
        if (coordinator == null) {
            coordinator = new AdapterRegistryCoordinator(context, this::complete);
        }
        return coordinator;
    }

    /**
     * Drops results for older epochs, and drops a second result for the same epoch because the
     * listener is cleared before it is called.
     */
    private void complete(long epoch, boolean succeeded, int code, String message) {
        DirichletSdk.InitListener listener = pendingListener;
        if (epoch != pendingEpoch || listener == null) {
            return;
        }
        pendingListener = null;
        if (succeeded) {
            listener.onInitSuccess();
        } else {
            listener.onInitFail(code, message);
        }
    }

    static List<AdapterRegistryCoordinator.Binding> bindings(JSONArray commands, DirichletAdConfig config)
            throws org.json.JSONException {
        List<AdapterRegistryCoordinator.Binding> bindings = new ArrayList<>(commands.length());
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.getJSONObject(index);
            AdNetworkType type = AdNetworkType.getAdNetworkForValue(command.getInt("network_type"));
            bindings.add(new AdapterRegistryCoordinator.Binding(
                    type,
                    AdapterInitConfigFactory.create(command, config),
                    AdNetworkCapabilityDetector.managerHolderClassName(type),
                    AdNetworkCapabilityDetector.detect(type).toFact(),
                    command.optBoolean("show_adn_version_mismatch_toast", config.mIsDebug)));
        }
        return bindings;
    }
}
