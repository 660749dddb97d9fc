/*
 * Runs an automatic ad pool for each pair of space id and format, where a core module reached
 * through MediationPoolCoreBridge.transform makes the pool decisions and this class carries out
 * the commands it returns. The public entry points move onto the runtime queue, get or recreate a
 * Session through operation 1, and then ask the core to hand out an ad (operation 5) or to preload
 * (operation 4). Returned commands start loads through DirichletAdNative, deliver ads to the
 * caller's Delivery, report terminal errors, release objects and schedule wakes. Load results,
 * lease events and ticks go back to the core, and each call is stamped with pool_id and an
 * elapsed-realtime now_ms. UI work and destroy calls are posted to the main thread, and
 * LifecycleRelay ticks every live shell when the app moves between foreground and background.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationPoolCoreBridge;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance has its own scope id and its own map of sessions. Sessions are keyed by Locator,
 * so one space id can have separate pools for different formats.
 */
final class MediationAutoPoolShell {

    private static final String FORMAT_BANNER = "banner";

    private static final String FORMAT_INTERSTITIAL = "interstitial";

    private static final String FORMAT_REWARD = "reward";

    private static final String FORMAT_SPLASH = "splash";

    /**
     * The counter is shared by every shell in the process, so scope ids stay distinct: the first
     * shell sends "android-1" and the second "android-2".
     */
    private static final AtomicLong NEXT_SCOPE = new AtomicLong();

    /**
     * The context is held weakly so the shell does not keep it alive. hostReady treats a cleared
     * reference as a host that is not ready.
     */
    private final WeakReference<Context> context;

    private final String scopeId = "android-" + NEXT_SCOPE.incrementAndGet();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds at most one session per locator. session() replaces an entry when the core reports a
     * different pool id or module, and retireSession removes an entry only while it still points
     * to the retired session.
     */
    private final Map<Locator, Session> sessions = new HashMap<>();

    private final DirichletAdNative loader;

    /**
     * Registration keeps only a weak reference, so foreground changes reach this shell through
     * tickAll for as long as the shell is reachable elsewhere.
     */
    public MediationAutoPoolShell(Context context, DirichletAdNative loader) {
        this.context = new WeakReference<>(context);
        this.loader = loader;
        LifecycleRelay.register(this);
    }

    /**
     * These are the fields shared by all core calls. provider_ready is worked out again on each
     * call, so a host activity that has died shows up on the next call. invokeResult also
     * overwrites pool_id and now_ms.
     */
    private JSONObject baseInput(Session session) {
        JSONObject object = new JSONObject();
        put(object, "pool_id", session.poolId);
        put(object, "now_ms", nowMs());
        put(object, "provider_ready", hostReady());
        return object;
    }

    /**
     * Builds a short summary of command kinds. Null or empty input gives "[]". An entry that is
     * not an object, or has no kind, prints as "?". For example, [{"kind":"load"}, 5] gives
     * "[load,?]".
     */
    private static String commandKinds(JSONArray commands) {
        if (commands == null || commands.length() == 0) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < commands.length(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            JSONObject command = commands.optJSONObject(index);
            builder.append(command == null ? "?" : command.optString("kind", "?"));
        }
        return builder.append(']').toString();
    }

    /**
     * Dispatches on the concrete ad type and ignores any other type, including null. Throwables
     * are swallowed so one failing destroy cannot stop the loops that post these calls.
     */
    private static void destroy(Object providerObject) {
        try {
            if (providerObject instanceof DirichletRewardVideoAd) {
                ((DirichletRewardVideoAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletBannerAd) {
                ((DirichletBannerAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletInterstitialAd) {
                ((DirichletInterstitialAd) providerObject).destroy();
            } else if (providerObject instanceof DirichletSplashAd) {
                ((DirichletSplashAd) providerObject).destroy();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the lease event on the pool queue. onAck is posted to the main thread only when the
     * core answers with a matching lease_ack. The return value says whether the queue accepted the
     * task, not whether the event was acknowledged.
     */
    private boolean enqueueLeaseEvent(Session session, long handle, long leaseId, String event, boolean providerValid, Runnable onAck) {
        return runOnPoolQueue(() -> {
            if (leaseEvent(session, handle, leaseId, event, providerValid) && onAck != null) {
                mainHandler.post(onAck);
            }
        });
    }

    /**
     * Used by provider listener callbacks, so providerFailure is always true on this path. Local
     * failures call submitLoadFailure directly with false.
     */
    private boolean enqueueLoadFailure(
            Session session,
            long token,
            int errorCode,
            String errorMessage,
            boolean providerFailure
    ) {
        return runOnPoolQueue(() -> submitLoadFailure(session, token, errorCode, errorMessage, providerFailure));
    }

    /**
     * If the queue refuses the task, the loaded ad never reaches the core and no record owns it,
     * so it is destroyed on the main thread instead.
     */
    private boolean enqueueLoadSuccess(Session session, long token, Object providerObject) {
        if (runOnPoolQueue(() -> submitLoadSuccess(session, token, providerObject))) {
            return true;
        }
        mainHandler.post(() -> destroy(providerObject));
        return false;
    }

    private void executeCommands(Session session, JSONArray commands, Delivery explicitDelivery) {
        if (commands == null) {
            return;
        }
        // The caller's delivery is bound to the first opened request before any command runs.
        Delivery pendingDelivery = explicitDelivery;
        // First pass: only the first request_opened command with a positive token takes the
        // caller's delivery. For example, for tokens 0, 7 and 9, the delivery is stored under 7,
        // and 9 gets none.
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.optJSONObject(index);
            if (command == null || !"request_opened".equals(command.optString("kind"))) {
                continue;
            }
            long token = command.optLong("request_token", 0L);
            if (token > 0 && pendingDelivery != null) {
                session.pendingDeliveries.put(token, pendingDelivery);
                pendingDelivery = null;
            }
        }
        // Second pass, run in the order received. Kinds not listed here, including request_opened
        // and lease_ack, are skipped. Because of the first pass, a deliver or terminal command in
        // the same batch already finds its delivery.
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.optJSONObject(index);
            if (command == null) {
                continue;
            }
            String kind = command.optString("kind", "");
            if ("load".equals(kind)) {
                executeLoad(session, command);
            } else if ("deliver".equals(kind)) {
                executeDelivery(session, command);
            } else if ("terminal".equals(kind)) {
                executeTerminal(session, command);
            } else if ("release".equals(kind)) {
                executeRelease(session, command);
            } else if ("wake".equals(kind)) {
                // A wake without at_ms uses the current time, so it is scheduled with zero delay.
                executeWake(session, command.optLong("at_ms", nowMs()));
            }
        }
    }

    /**
     * Hands a pooled object to the delivery that was waiting on request_token. The delivery is
     * removed from the map whether or not the hand-off succeeds.
     */
    private void executeDelivery(Session session, JSONObject command) {
        long requestToken = command.optLong("request_token", 0L);
        long handle = command.optLong("handle", 0L);
        long leaseId = command.optLong("lease_id", 0L);
        // Negative delays from the core are clamped to 0, and banner refreshes treat 0 as no
        // refresh.
        long refreshDelayMs = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        Delivery delivery = session.pendingDeliveries.remove(requestToken);
        ObjectRecord record = session.objects.get(handle);
        // If either the waiting request or the object is gone, the core is told to evict the lease
        // with provider_valid false. The caller receives error 200004 only if its delivery still
        // existed.
        if (delivery == null || record == null) {
            leaseEvent(session, handle, leaseId, "evict", false);
            if (delivery != null) {
                postDeliveryError(delivery, 200004, "广告已失效");
            }
            return;
        }
        // The lease is stored before posting, so isLeaseActive and the identity check below see it
        // as current until a release, an acknowledged close or retirement removes it.
        Lease lease = new Lease(session, handle, leaseId, refreshDelayMs);
        session.leases.put(handle, lease);
        trackAutoShow(session, record);
        mainHandler.post(() -> {
            // Skips the show if the lease was replaced or removed between posting and running.
            if (session.leases.get(handle) != lease) {
                return;
            }
            try {
                long poolId = session.poolId;
                delivery.show(record.providerObject, lease);
            } catch (Throwable throwable) {
                enqueueLeaseEvent(session, handle, leaseId, "show_failed", isValid(record.providerObject), null);
                delivery.error(200004, "广告已失效");
            }
        });
    }

    /**
     * Rebuilds a DirichletAdRequest from the command's load_request facts and loads it with the
     * loader method that matches the session's format. Listener callbacks re-enter through
     * enqueueLoadSuccess and enqueueLoadFailure, so results are handled on the pool queue.
     */
    private void executeLoad(Session session, JSONObject command) {
        long token = command.optLong("load_token", 0L);
        DirichletAdRequest request = loadRequest(session, command.optJSONObject("load_request"));
        long poolId = session.poolId;
        String format = session.locator.format;
        long deadlineMs = command.optLong("deadline_ms", 0L);
        // A token of 0 or less, missing facts, or a space id that does not match the session fails
        // at once with providerFailure false, and no load is started.
        if (token <= 0 || request == null) {
            submitLoadFailure(session, token, -1, "missing mechanical request");
            return;
        }
        if (FORMAT_REWARD.equals(session.locator.format)) {
            loader.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, token, errorCode, errorMessage, true);
                }

                @Override
                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    enqueueLoadSuccess(session, token, ad);
                }
            });
        } else if (FORMAT_BANNER.equals(session.locator.format)) {
            loader.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
                @Override
                public void onBannerAdLoad(DirichletBannerAd ad) {
                    enqueueLoadSuccess(session, token, ad);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, token, errorCode, errorMessage, true);
                }
            });
        } else if (FORMAT_INTERSTITIAL.equals(session.locator.format)) {
            loader.loadInterstitialAd(request, new DirichletAdNative.InterstitialAdListener() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, token, errorCode, errorMessage, true);
                }

                @Override
                public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                    enqueueLoadSuccess(session, token, ad);
                }
            });
        } else if (FORMAT_SPLASH.equals(session.locator.format)) {
            loader.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    enqueueLoadFailure(session, token, errorCode, errorMessage, true);
                }

                @Override
                public void onSplashAdLoad(DirichletSplashAd ad) {
                    enqueueLoadSuccess(session, token, ad);
                }
            });
        } else {
            // A locator format outside the four constants is reported to the core as a load
            // failure, and no load is started.
            submitLoadFailure(session, token, -1, "unsupported ad format");
        }
    }

    /**
     * Drops the object and its lease even when the record is already gone. The default reason is
     * "release", and only provider_invalid and ttl_expired produce invalid-ad telemetry.
     */
    private void executeRelease(Session session, JSONObject command) {
        long handle = command.optLong("handle", 0L);
        String reason = command.optString("reason", "release");
        ObjectRecord record = session.objects.remove(handle);
        session.leases.remove(handle);
        if (record == null) {
            return;
        }
        if ("provider_invalid".equals(reason) || "ttl_expired".equals(reason)) {
            trackInvalid(session, record);
        }
        // Destroy runs on the main thread after the record is removed, so a lookup made later no
        // longer finds the object.
        mainHandler.post(() -> destroy(record.providerObject));
    }

    /**
     * Ends a waiting request with an error. A canceled outcome still removes the delivery, so that
     * caller gets no callback.
     */
    private void executeTerminal(Session session, JSONObject command) {
        long requestToken = command.optLong("request_token", 0L);
        Delivery delivery = session.pendingDeliveries.remove(requestToken);
        String outcome = command.optString("outcome");
        String reason = command.optString("reason");
        if (delivery == null || "canceled".equals(command.optString("outcome"))) {
            return;
        }
        // The code defaults to 200003. The has() check separates a missing message, which gets the
        // fixed default text, from an empty string, which is passed on as is.
        int publicErrorCode = command.optInt("public_error_code", 200003);
        String publicErrorMessage = command.has("public_error_message")
                ? command.optString("public_error_message", "") : "无填充";
        long refreshDelayMs = Math.max(0L, command.optLong("refresh_delay_ms", 0L));
        // Only banner deliveries override the three-argument error. The others fall back to the
        // two-argument form and drop the refresh delay.
        mainHandler.post(() -> delivery.error(publicErrorCode, publicErrorMessage, refreshDelayMs));
    }

    /**
     * Schedules a tick for an absolute now_ms time. Times of 0 or less, and retired sessions, are
     * ignored.
     */
    private void executeWake(Session session, long atMs) {
        if (atMs <= 0 || session.destroyed.get()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task runs only if it is still the one mapped to its time. Once retireSession
                // clears the map, a task that fires late does nothing.
                if (!session.wakeTasks.remove(atMs, this)) {
                    return;
                }
                tick(session, LifecycleRelay.isForeground());
            }
        };
        // putIfAbsent merges repeated wakes for the same at_ms into a single task. The
        // elapsed-realtime gap is moved onto the uptime clock: at_ms 10500 at now 10000 fires 500
        // ms after the current uptimeMillis.
        if (session.wakeTasks.putIfAbsent(atMs, task) == null) {
            long delayMs = Math.max(0L, atMs - nowMs());
            // When the scheduler returns null, the map entry is removed so that a later wake for
            // the same time can try again.
            if (SchedulerNativeBridge.scheduleWakeAt(SystemClock.uptimeMillis() + delayMs, task) == null) {
                session.wakeTasks.remove(atMs, task);
            }
        }
    }

    /**
     * Accepts a null listener, so callers do not need to check it.
     */
    private static void fail(CommonListener listener, int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onError(errorCode, errorMessage);
        }
    }

    /**
     * Returns true when the context resolves to no Activity or to one that is still alive. Returns
     * false when the context has been collected or the check throws.
     */
    private boolean hostReady() {
        try {
            Context currentContext = context.get();
            if (currentContext == null) {
                return false;
            }
            Activity activity = ActivityUtil.getActivity(currentContext);
            return activity == null || !ActivityUtil.isActivityNotAlive(activity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean invoke(Session session, int operation, JSONObject input, Delivery delivery) {
        return invokeResult(session, operation, input, delivery) != null;
    }

    /**
     * Returns null without calling the core when the session is null or retired. On success,
     * commands run with the caller's delivery before returning, so callers see the effects already
     * applied.
     */
    private MediationPoolCoreBridge.Result invokeResult(Session session, int operation, JSONObject input, Delivery delivery) {
        if (session == null || session.destroyed.get()) {
            return null;
        }
        put(input, "pool_id", session.poolId);
        put(input, "now_ms", nowMs());
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(session.module, operation, input);
        if (!result.isSuccess()) {
            // Only runtime failure statuses retire the session. Other failures just return null,
            // and callers then report their own error.
            if (isRuntimeFailure(result.status)) {
                retireSession(session);
            }
            return null;
        }
        JSONObject state = result.output.optJSONObject("state");
        JSONArray commands = result.output.optJSONArray("commands");
        commandKinds(commands);
        if (state != null) {
            state.optInt("cached_count", -1);
        }
        if (state != null) {
            state.optInt("available_count", -1);
        }
        if (state != null) {
            state.optInt("pending_consumer_count", -1);
        }
        if (state != null) {
            state.optInt("warming_count", -1);
        }
        executeCommands(session, commands, delivery);
        return result;
    }

    /**
     * A lease counts as current only while its session maps its handle to this exact instance.
     * Once a close is acknowledged, or a release or retirement happens, later clicks and rewards
     * are dropped.
     */
    private boolean isLeaseActive(Lease lease) {
        return lease != null && lease.session.leases.get(lease.handle) == lease;
    }

    /**
     * Inclusive range: -9811 and -9817 match, while -9810 and -9818 do not.
     */
    private static boolean isRuntimeFailure(int status) {
        return status <= -9811 && status >= -9817;
    }

    /**
     * Reward, banner and interstitial ads are asked directly. A splash instance counts as valid
     * without being asked. Null, other types and throwing checks give false.
     */
    private static boolean isValid(Object providerObject) {
        try {
            if (providerObject instanceof DirichletRewardVideoAd) {
                return ((DirichletRewardVideoAd) providerObject).isValid();
            }
            if (providerObject instanceof DirichletBannerAd) {
                return ((DirichletBannerAd) providerObject).isValid();
            }
            if (providerObject instanceof DirichletInterstitialAd) {
                return ((DirichletInterstitialAd) providerObject).isValid();
            }
            return providerObject instanceof DirichletSplashAd;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void postDeliveryError(Delivery delivery, int errorCode, String errorMessage) {
        if (delivery != null) {
            mainHandler.post(() -> delivery.error(errorCode, errorMessage));
        }
    }

    /**
     * Reads track_id from the ad's extra info. A missing map, a missing key, an unknown type or an
     * exception all give "".
     */
    private static String providerKey(Object providerObject) {
        try {
            Map<String, Object> extras = null;
            if (providerObject instanceof DirichletRewardVideoAd) {
                extras = ((DirichletRewardVideoAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletBannerAd) {
                extras = ((DirichletBannerAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletInterstitialAd) {
                extras = ((DirichletInterstitialAd) providerObject).getDirichletExtraInfo();
            } else if (providerObject instanceof DirichletSplashAd) {
                extras = ((DirichletSplashAd) providerObject).getDirichletExtraInfo();
            }
            Object trackID = extras == null ? null : extras.get("track_id");
            return trackID == null ? "" : String.valueOf(trackID);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Matches by identity (==) and scans newest first, dropping entries whose weak referent has
     * been collected. A resubmitted object keeps its old handle. If its record was released, a new
     * record with that handle is returned but not put back into objects.
     */
    private ProviderSubmission providerSubmission(Session session, Object providerObject) {
        for (int index = session.providerIdentities.size() - 1; index >= 0; index--) {
            ProviderIdentity identity = session.providerIdentities.get(index);
            Object current = identity.providerObject.get();
            if (current == null) {
                session.providerIdentities.remove(index);
                continue;
            }
            if (current == providerObject) {
                ObjectRecord existing = session.objects.get(identity.handle);
                return existing != null
                        ? new ProviderSubmission(existing, false)
                        : new ProviderSubmission(new ObjectRecord(identity.handle, providerObject, providerKey(providerObject)), false);
            }
        }
        // nextHandle starts at 0, so handles in each session begin at 1 and are never 0. The
        // core's default of 0 for a missing handle therefore never matches a record.
        long handle = session.nextHandle.incrementAndGet();
        ObjectRecord record = new ObjectRecord(handle, providerObject, providerKey(providerObject));
        session.providerIdentities.add(new ProviderIdentity(handle, providerObject));
        session.objects.put(handle, record);
        return new ProviderSubmission(record, true);
    }

    /**
     * JSONObject.put throws for a null key or a non-finite double. Here the key is simply left
     * out.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * compareAndSet makes retirement run once, even when a runtime failure and a replacement in
     * session() both reach it.
     */
    private void retireSession(Session session) {
        if (session == null || !session.destroyed.compareAndSet(false, true)) {
            return;
        }
        // A new session for the same locator may already be in the map, so only this session's own
        // entry is removed.
        if (sessions.get(session.locator) == session) {
            sessions.remove(session.locator);
        }
        for (Runnable task : session.wakeTasks.values()) {
            SchedulerNativeBridge.cancelWake(task);
        }
        session.wakeTasks.clear();
        // invokeResult refuses retired sessions, so operation 12 calls transform directly. Its
        // commands run while pendingDeliveries is still filled, so terminal commands can still
        // reach waiting callers.
        JSONObject input = baseInput(session);
        put(input, "pool_id", session.poolId);
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(session.module, 12, input);
        if (result.isSuccess()) {
            executeCommands(session, result.output.optJSONArray("commands"), null);
        }
        // Copied before clearing. Any caller still waiting after operation 12 gets 200003.
        List<Delivery> pending = new ArrayList<>(session.pendingDeliveries.values());
        session.pendingDeliveries.clear();
        for (Delivery delivery : pending) {
            postDeliveryError(delivery, 200003, "无填充");
        }
        // Each record is removed by handle before it is destroyed, so a record already removed
        // elsewhere is not destroyed a second time.
        for (ObjectRecord record : new ArrayList<>(session.objects.values())) {
            ObjectRecord removed = session.objects.remove(record.handle);
            session.leases.remove(record.handle);
            if (removed != null) {
                mainHandler.post(() -> destroy(removed.providerObject));
            }
        }
        session.providerIdentities.clear();
    }

    /**
     * Runs the task inline when already on the runtime queue, so nested calls run synchronously
     * and in order. Otherwise the task is handed to the queue, and false means it was refused and
     * will not run.
     */
    private boolean runOnPoolQueue(Runnable task) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (runtime.isOnRuntimeQueue()) {
            task.run();
            return true;
        }
        return runtime.runOnRuntimeQueue(task);
    }

    /**
     * Every call sends operation 1 with a full description of the slot, and the core answers with
     * a pool_id. The cached session is reused only if it is not retired and has the same pool id
     * and the same module. Otherwise the old one is retired and a new one takes its place.
     */
    private Session session(String format, DirichletAdRequest request, boolean explicitAuto) {
        Locator locator = new Locator(request.spaceId, format);
        JSONObject input = new JSONObject();
        put(input, "platform", "android");
        put(input, "control_scope", "current");
        put(input, "space_id", String.valueOf(request.spaceId));
        put(input, "format", format);
        put(input, "scope_id", scopeId);
        put(input, "mode", "auto");
        put(input, "explicit_auto", explicitAuto);
        put(input, "loading_enabled", Boolean.FALSE);
        put(input, "provider_ready", hostReady());
        put(input, "foreground", LifecycleRelay.isForeground());
        put(input, "load_request", loadRequestFacts(request));
        put(input, "now_ms", nowMs());
        WasmModule module = null;
        try {
            // A failed module lookup leaves module null, and transform is still called with that
            // null value.
            module = DirichletRuntime.getInstance().getModule("core");
        } catch (Throwable ignored) {
        }
        MediationPoolCoreBridge.Result result = MediationPoolCoreBridge.transform(module, 1, input);
        if (!result.isSuccess()) {
            return null;
        }
        long poolId = result.output.optLong("pool_id", 0L);
        // A missing or non-positive pool id yields null, which the show methods report as 200003.
        if (poolId <= 0) {
            return null;
        }
        Session session = sessions.get(locator);
        if (session == null || session.destroyed.get() || session.poolId != poolId || session.module != module) {
            if (session != null) {
                retireSession(session);
            }
            session = new Session(locator, poolId, module);
            sessions.put(locator, session);
        }
        // Commands returned by operation 1 run with no caller delivery, so any request_opened they
        // contain stays unbound.
        executeCommands(session, result.output.optJSONArray("commands"), null);
        return session;
    }

    private void submitLoadFailure(Session session, long token, int errorCode, String errorMessage) {
        submitLoadFailure(session, token, errorCode, errorMessage, false);
    }

    /**
     * Operation 6 carries both outcomes. A failure sends an empty objects array and marks
     * provider_error, so the core can tell loader errors apart from local ones.
     */
    private void submitLoadFailure(Session session, long token, int errorCode, String errorMessage, boolean providerFailure) {
        long poolId = session.poolId;
        JSONObject input = baseInput(session);
        put(input, "load_token", token);
        put(input, "status", "failure");
        put(input, "error_code", errorCode);
        put(input, "error_message", errorMessage == null ? "" : errorMessage);
        put(input, "provider_error", providerFailure);
        put(input, "objects", new JSONArray());
        invoke(session, 6, input, null);
    }

    /**
     * A null ad is turned into a failure. If the core rejects the result, only a record created by
     * this submission is removed and destroyed, and a reused handle stays with its existing owner.
     */
    private void submitLoadSuccess(Session session, long token, Object providerObject) {
        if (providerObject == null) {
            submitLoadFailure(session, token, -1, "null provider object");
            return;
        }
        ProviderSubmission submission = providerSubmission(session, providerObject);
        ObjectRecord record = submission.record;
        long objectToken = record.handle;
        long poolId = session.poolId;
        JSONObject input = baseInput(session);
        put(input, "load_token", token);
        put(input, "status", "success");
        JSONArray objects = new JSONArray();
        objects.put(record.fact());
        put(input, "objects", objects);
        if (!invoke(session, 6, input, null)) {
            ObjectRecord removed = submission.inserted ? session.objects.remove(objectToken) : null;
            if (removed != null) {
                mainHandler.post(() -> destroy(removed.providerObject));
            }
        }
    }

    /**
     * Sends the current object facts and the request facts with operation 5. If the call fails,
     * the caller gets 200003. If it succeeds without a request_opened command, the delivery is
     * never stored and gets no callback from this call.
     */
    private void take(Session session, DirichletAdRequest request, Delivery delivery) {
        JSONObject input = baseInput(session);
        put(input, "objects", objectFacts(session));
        put(input, "load_request", loadRequestFacts(request));
        if (!invoke(session, 5, input, delivery)) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    private void tick(Session session, boolean foreground) {
        runOnPoolQueue(() -> tickOnPoolQueue(session, foreground));
    }

    /**
     * Iterates over a copy because a runtime failure during a tick retires the session and removes
     * it from the map.
     */
    private void tickAll(boolean foreground) {
        runOnPoolQueue(() -> {
            for (Session session : new ArrayList<>(sessions.values())) {
                tickOnPoolQueue(session, foreground);
            }
        });
    }

    /**
     * Operation 9 carries the foreground flag and a fresh validity snapshot of every object, so
     * the core can expire or refill the pool.
     */
    private void tickOnPoolQueue(Session session, boolean foreground) {
        if (session == null || session.destroyed.get()) {
            return;
        }
        JSONObject input = baseInput(session);
        put(input, "foreground", foreground);
        put(input, "objects", objectFacts(session));
        invoke(session, 9, input, null);
    }

    /**
     * Sends a lease event with operation 8 and looks for a lease_ack that matches handle, lease id
     * and event. For example, a close on handle 3 with lease 12 is acknowledged only by an ack
     * with lease_id 12, and lease 12 is then removed. An ack with lease_id 11 is ignored and the
     * method returns false.
     */
    private boolean leaseEvent(Session session, long handle, long leaseId, String event, boolean providerValid) {
        JSONObject input = baseInput(session);
        put(input, "handle", handle);
        put(input, "lease_id", leaseId);
        put(input, "event", event);
        put(input, "provider_valid", providerValid);
        MediationPoolCoreBridge.Result result = invokeResult(session, 8, input, null);
        JSONArray commands = result == null ? null : result.output.optJSONArray("commands");
        if (commands == null) {
            return false;
        }
        for (int index = 0; index < commands.length(); index++) {
            JSONObject command = commands.optJSONObject(index);
            if (command != null
                    && "lease_ack".equals(command.optString("kind"))
                    && handle == command.optLong("handle")
                    && leaseId == command.optLong("lease_id")
                    && event.equals(command.optString("event"))) {
                // Shown keeps the lease active. Other acknowledged events remove it, but only if
                // it is still the same lease id, so a newer lease under the same handle survives.
                if (!"shown".equals(event)) {
                    Lease lease = session.leases.get(handle);
                    if (lease != null && lease.session == session && lease.leaseId == leaseId) {
                        session.leases.remove(handle, lease);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Validity is checked again for each record at call time, not cached.
     */
    private JSONArray objectFacts(Session session) {
        JSONArray facts = new JSONArray();
        for (ObjectRecord record : session.objects.values()) {
            facts.put(record.fact());
        }
        return facts;
    }

    /**
     * Preloading has no listener, so a failure to create the session or an operation 4 error is
     * silent. explicit_auto is false here, while the show methods send true.
     */
    public void preloadReward(DirichletAdRequest request) {
        if (request == null) {
            return;
        }
        trackPreload(request, AdType.RewardedAd);
        runOnPoolQueue(() -> {
            Session session = session(FORMAT_REWARD, request, false);
            if (session == null) {
                return;
            }
            JSONObject input = baseInput(session);
            put(input, "load_request", loadRequestFacts(request));
            invoke(session, 4, input, null);
        });
    }

    /**
     * Null arguments return without calling the listener. The controller is built on the main
     * thread because it creates a FrameLayout.
     */
    public void showBanner(
            DirichletAdRequest request,
            Context context,
            ViewGroup containerView,
            DirichletAdNative.BannerAutoAdListener listener
    ) {
        if (request == null || context == null || containerView == null) {
            return;
        }
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_BANNER, request, true);
            if (session == null) {
                mainHandler.post(() -> fail(listener, 200003, "无填充"));
            } else {
                mainHandler.post(() -> new BannerController(session, request, context, containerView, listener).start());
            }
        })) {
            // Reached only when the runtime queue refuses the task.
            mainHandler.post(() -> fail(listener, 200003, "无填充"));
        }
    }

    /**
     * The delivery keeps the activity weakly. Both failure paths, no session or a refused queue,
     * post 200003 through the main thread.
     */
    public void showInterstitial(
            DirichletAdRequest request,
            Activity activity,
            DirichletAdNative.InterstitialAutoAdListener listener
    ) {
        if (request == null || activity == null) {
            return;
        }
        Delivery delivery = new InterstitialDelivery(activity, listener);
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_INTERSTITIAL, request, true);
            if (session == null) {
                postDeliveryError(delivery, 200003, "无填充");
            } else {
                take(session, request, delivery);
            }
        })) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    public void showReward(
            DirichletAdRequest request,
            Activity activity,
            DirichletAdNative.RewardVideoAutoAdListener listener
    ) {
        if (request == null || activity == null) {
            return;
        }
        // Same flow as interstitials, but the delivery also forwards reward verification while its
        // lease is active.
        Delivery delivery = new RewardDelivery(activity, listener);
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_REWARD, request, true);
            if (session == null) {
                postDeliveryError(delivery, 200003, "无填充");
            } else {
                take(session, request, delivery);
            }
        })) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    /**
     * A null container is reported at once on the calling thread with CONTAINER_NULL, before the
     * request is checked. A null request returns silently.
     */
    public void showSplash(
            DirichletAdRequest request,
            ViewGroup containerView,
            DirichletAdNative.SplashAutoAdListener listener
    ) {
        if (containerView == null) {
            ErrorCodeEnum error = ErrorCodeEnum.CONTAINER_NULL;
            fail(listener, error.getCode(), error.getDesc());
            return;
        }
        if (request == null) {
            return;
        }
        Delivery delivery = new SplashDelivery(containerView, listener);
        if (!runOnPoolQueue(() -> {
            Session session = session(FORMAT_SPLASH, request, true);
            if (session == null) {
                postDeliveryError(delivery, 200003, "无填充");
            } else {
                take(session, request, delivery);
            }
        })) {
            postDeliveryError(delivery, 200003, "无填充");
        }
    }

    /**
     * Reported when a delivery is scheduled, before the provider has actually shown the ad.
     */
    private void trackAutoShow(Session session, ObjectRecord record) {
        Map<String, Object> args = new HashMap<>();
        args.put("ad_space_id", session.locator.spaceId);
        args.put("ad_space_type", session.locator.format);
        args.put("ad_track_id", record.providerKey);
        MediationTelemetryHost.report(1, args);
    }

    private void trackInvalid(Session session, ObjectRecord record) {
        Map<String, Object> args = new HashMap<>();
        args.put("ad_space_id", session.locator.spaceId);
        args.put("ad_space_type", session.locator.format);
        args.put("ad_track_id", record.providerKey);
        MediationTelemetryHost.report(27, args);
    }

    /**
     * ad_space_type here is an AdType value, while the other two reports send the format string.
     */
    private void trackPreload(DirichletAdRequest request, AdType adType) {
        Map<String, Object> args = new HashMap<>();
        args.put("ad_space_id", request.spaceId);
        args.put("ad_space_type", adType);
        MediationTelemetryHost.report(4, args);
    }

    /**
     * Rebuilds a load request from core facts. A missing, non-positive or mismatched space_id
     * gives null, which executeLoad reports as a failure. Missing sizes default to -1 and the
     * slide interval to 30.
     */
    private static DirichletAdRequest loadRequest(Session session, JSONObject facts) {
        if (session == null || facts == null) {
            return null;
        }
        long spaceId = facts.optLong("space_id", 0L);
        if (spaceId <= 0 || spaceId != session.locator.spaceId) {
            return null;
        }
        return new DirichletAdRequest.Builder()
                .withSpaceId(spaceId)
                .withQuery(facts.optString("query", ""))
                .withUserId(facts.optString("reward_user_id", ""))
                .withExtra1(facts.optString("reward_extra", ""))
                .withRewardName(facts.optString("reward_name", ""))
                .withRewardAmount(facts.optInt("reward_amount", 0))
                .withExpressViewAcceptedSize(
                        facts.optInt("accepted_width", -1),
                        facts.optInt("accepted_height", -1)
                )
                .withExpressImageAcceptedSize(
                        facts.optInt("accepted_image_width", -1),
                        facts.optInt("accepted_image_height", -1)
                )
                .withMinaId(facts.optLong("mina_id", 0L))
                .withSlideInternal(facts.optInt("slide_interval_seconds", 30))
                .build();
    }

    /**
     * Uses the same keys that loadRequest reads back. space_id is left out because session() sends
     * it separately as a string. A null request gives an empty object.
     */
    private static JSONObject loadRequestFacts(DirichletAdRequest request) {
        JSONObject facts = new JSONObject();
        if (request == null) {
            return facts;
        }
        put(facts, "query", request.query);
        put(facts, "reward_user_id", request.userId);
        put(facts, "reward_extra", request.extra1);
        put(facts, "reward_name", request.rewardName);
        put(facts, "reward_amount", request.rewardAmount);
        put(facts, "accepted_width", request.expressViewAcceptedWidth);
        put(facts, "accepted_height", request.expressViewAcceptedHeight);
        put(facts, "accepted_image_width", request.expressImageAcceptedWidth);
        put(facts, "accepted_image_height", request.expressImageAcceptedHeight);
        put(facts, "mina_id", request.minaId);
        put(facts, "slide_interval_seconds", request.slideInternal);
        return facts;
    }

    /**
     * Elapsed realtime keeps counting through deep sleep. All now_ms and at_ms values exchanged
     * with the core use this clock.
     */
    private static long nowMs() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The singleton registers with AndroidLifecycleHost when the class is first used. If that
     * registration throws, no foreground or background change is ever broadcast.
     */
    public static final class LifecycleRelay implements AndroidLifecycleHost.AppStateListener {

        private static final LifecycleRelay INSTANCE = new LifecycleRelay();

        private final CopyOnWriteArrayList<WeakReference<MediationAutoPoolShell>> shells = new CopyOnWriteArrayList<>();

        private LifecycleRelay() {
            try {
                AndroidLifecycleHost.getInstance().addAppStateListener(this);
            } catch (Throwable ignored) {
            }
        }

        public static void register(MediationAutoPoolShell shell) {
            INSTANCE.shells.add(new WeakReference<>(shell));
        }

        /**
         * Treated as foreground when the host cannot be queried.
         */
        public static boolean isForeground() {
            try {
                return AndroidLifecycleHost.getInstance().isAppInForeground();
            } catch (Throwable ignored) {
                return true;
            }
        }

        @Override
        public void onAppForeground() {
            broadcast(true);
        }

        @Override
        public void onAppBackground() {
            broadcast(false);
        }

        /**
         * Cleared references are collected during the loop and removed afterwards. Iteration over
         * the CopyOnWriteArrayList works on a snapshot, so registrations made meanwhile are not
         * visited.
         */
        private void broadcast(boolean foreground) {
            List<WeakReference<MediationAutoPoolShell>> stale = new ArrayList<>();
            for (WeakReference<MediationAutoPoolShell> reference : shells) {
                MediationAutoPoolShell shell = reference.get();
                if (shell == null) {
                    stale.add(reference);
                } else {
                    shell.tickAll(foreground);
                }
            }
            shells.removeAll(stale);
        }
    }

    /**
     * format must not be null, because equals and hashCode call methods on it.
     */
    public static final class Locator {

        final long spaceId;
        final String format;

        public Locator(long spaceId, String format) {
            this.spaceId = spaceId;
            this.format = format;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Locator)) {
                return false;
            }
            Locator locator = (Locator) other;
            return spaceId == locator.spaceId && format.equals(locator.format);
        }

        @Override
        public int hashCode() {
            return Long.valueOf(spaceId).hashCode() * 31 + format.hashCode();
        }
    }

    /**
     * Maps handle to object record and to lease, request token to waiting delivery, and wake time
     * to scheduled task. destroyed turns true once, in retireSession.
     */
    public static final class Session {

        final Locator locator;
        final long poolId;
        final WasmModule module;

        final AtomicBoolean destroyed = new AtomicBoolean(false);
        final AtomicLong nextHandle = new AtomicLong();
        final ConcurrentMap<Long, ObjectRecord> objects = new ConcurrentHashMap<>();
        final ConcurrentMap<Long, Runnable> wakeTasks = new ConcurrentHashMap<>();
        /**
         * An ArrayList of weak identities. Entries can outlive their object records and are pruned
         * only as providerSubmission scans them.
         */
        final List<ProviderIdentity> providerIdentities = new ArrayList<>();
        final ConcurrentMap<Long, Delivery> pendingDeliveries = new ConcurrentHashMap<>();
        final ConcurrentMap<Long, Lease> leases = new ConcurrentHashMap<>();

        public Session(Locator locator, long poolId, WasmModule module) {
            this.locator = locator;
            this.poolId = poolId;
            this.module = module;
        }
    }

    public static final class ProviderSubmission {
        final ObjectRecord record;
        /**
         * True only when a new handle was created and stored. submitLoadSuccess uses this to
         * decide whether a rejected load may destroy the record.
         */
        final boolean inserted;

        public ProviderSubmission(ObjectRecord record, boolean inserted) {
            this.record = record;
            this.inserted = inserted;
        }
    }

    public static final class ProviderIdentity {
        final long handle;
        final WeakReference<Object> providerObject;

        public ProviderIdentity(long handle, Object providerObject) {
            this.handle = handle;
            this.providerObject = new WeakReference<>(providerObject);
        }
    }

    /**
     * providerKey is fixed when the record is created. The valid flag in fact() is checked again
     * on each call.
     */
    public static final class ObjectRecord {

        final long handle;
        final Object providerObject;
        final String providerKey;

        public ObjectRecord(long handle, Object providerObject, String providerKey) {
            this.handle = handle;
            this.providerObject = providerObject;
            this.providerKey = providerKey;
        }

        public JSONObject fact() {
            JSONObject object = new JSONObject();
            put(object, "handle", handle);
            put(object, "provider_key", providerKey);
            put(object, "valid", isValid(providerObject));
            return object;
        }
    }

    /**
     * Lease identity, not lease id alone, decides whether callbacks are current. refreshDelayMs
     * sets how long a banner waits before its next request after it is shown.
     */
    public static final class Lease {

        final Session session;
        final long handle;
        final long leaseId;
        final long refreshDelayMs;

        public Lease(Session session, long handle, long leaseId, long refreshDelayMs) {
            this.session = session;
            this.handle = handle;
            this.leaseId = leaseId;
            this.refreshDelayMs = refreshDelayMs;
        }
    }

    /**
     * Both methods run on the main thread. show may throw, and executeDelivery turns a throw into
     * a show_failed event followed by error 200004.
     */
    public interface Delivery {

        void error(int errorCode, String errorMessage);

        default void error(int errorCode, String errorMessage, long refreshDelayMs) {
            error(errorCode, errorMessage);
        }

        void show(Object providerObject, Lease lease);
    }

    /**
     * Show and close reach the listener only after the core acknowledges them, and clicks only
     * while the lease is active. The container is cleared before the ad is shown.
     */
    public final class SplashDelivery implements Delivery {

        private final WeakReference<ViewGroup> container;
        private final DirichletAdNative.SplashAutoAdListener listener;

        public SplashDelivery(ViewGroup container, DirichletAdNative.SplashAutoAdListener listener) {
            this.container = new WeakReference<>(container);
            this.listener = listener;
        }

        @Override
        public void error(int errorCode, String errorMessage) {
            fail(listener, errorCode, errorMessage);
        }

        @Override
        public void show(Object providerObject, Lease lease) {
            ViewGroup currentContainer = container.get();
            if (!(providerObject instanceof DirichletSplashAd) || currentContainer == null) {
                throw new IllegalStateException("splash provider unavailable");
            }
            DirichletSplashAd ad = (DirichletSplashAd) providerObject;
            ad.setSplashInteractionListener(new DirichletSplashAd.AdInteractionListener() {
                @Override
                public void onAdClick() {
                    if (isLeaseActive(lease) && listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdShow() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "shown", true, () -> {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    });
                }

                @Override
                public void onAdClose() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "close", false, () -> {
                        if (listener != null) {
                            listener.onAdClose();
                        }
                    });
                }
            });
            currentContainer.removeAllViews();
            ad.show(currentContainer);
        }
    }

    /**
     * Holds the activity weakly, so show throws once it is collected, which leads to show_failed
     * and error 200004.
     */
    public final class InterstitialDelivery implements Delivery {

        private final WeakReference<Activity> activity;
        private final DirichletAdNative.InterstitialAutoAdListener listener;

        public InterstitialDelivery(Activity activity, DirichletAdNative.InterstitialAutoAdListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        public void error(int errorCode, String errorMessage) {
            fail(listener, errorCode, errorMessage);
        }

        @Override
        public void show(Object providerObject, Lease lease) {
            Activity currentActivity = activity.get();
            if (!(providerObject instanceof DirichletInterstitialAd) || currentActivity == null) {
                throw new IllegalStateException("interstitial provider unavailable");
            }
            DirichletInterstitialAd ad = (DirichletInterstitialAd) providerObject;
            ad.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                @Override
                public void onAdClick() {
                    if (isLeaseActive(lease) && listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdShow() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "shown", true, () -> {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    });
                }

                @Override
                public void onAdClose() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "close", false, () -> {
                        if (listener != null) {
                            listener.onAdClose();
                        }
                    });
                }
            });
            ad.show(currentActivity);
        }
    }

    public final class RewardDelivery implements Delivery {

        private final WeakReference<Activity> activity;
        private final DirichletAdNative.RewardVideoAutoAdListener listener;

        public RewardDelivery(Activity activity, DirichletAdNative.RewardVideoAutoAdListener listener) {
            this.activity = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        public void error(int errorCode, String errorMessage) {
            fail(listener, errorCode, errorMessage);
        }

        @Override
        public void show(Object providerObject, Lease lease) {
            Activity currentActivity = activity.get();
            if (!(providerObject instanceof DirichletRewardVideoAd) || currentActivity == null) {
                throw new IllegalStateException("reward provider unavailable");
            }
            DirichletRewardVideoAd ad = (DirichletRewardVideoAd) providerObject;
            ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdClick() {
                    if (isLeaseActive(lease) && listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdShow() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "shown", true, () -> {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    });
                }

                @Override
                public void onAdClose() {
                    enqueueLeaseEvent(lease.session, lease.handle, lease.leaseId, "close", false, () -> {
                        if (listener != null) {
                            listener.onAdClose();
                        }
                    });
                }

                // After a close is acknowledged the lease is gone, so a reward callback that
                // arrives later is dropped.
                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                    if (isLeaseActive(lease) && listener != null) {
                        listener.onRewardVerify(rewardVerify, rewardAmount, rewardName, code, msg);
                    }
                }
            });
            ad.showRewardVideoAd(currentActivity);
        }
    }

    /**
     * Owns a FrameLayout placed inside the host container and runs a chain of take calls. Each
     * acknowledged show schedules the next request after the lease's refresh delay. Detaching or
     * closing releases the controller.
     */
    public final class BannerController implements View.OnAttachStateChangeListener {

        private final Session session;
        private final DirichletAdRequest request;
        private final WeakReference<ViewGroup> hostContainer;
        private final DirichletAdNative.BannerAutoAdListener listener;
        private final FrameLayout ownedContainer;
        private final AtomicBoolean released = new AtomicBoolean(false);

        private volatile Lease currentLease;

        public BannerController(
                Session session,
                DirichletAdRequest request,
                Context context,
                ViewGroup hostContainer,
                DirichletAdNative.BannerAutoAdListener listener
        ) {
            this.session = session;
            this.request = request;
            this.hostContainer = new WeakReference<>(hostContainer);
            this.listener = listener;
            this.ownedContainer = new FrameLayout(context);
        }

        /**
         * Clears the host's views before adding the owned layout. The attach listener sits on the
         * owned layout, so removing it from the window ends the controller.
         */
        public void start() {
            ViewGroup container = hostContainer.get();
            if (container == null) {
                return;
            }
            container.removeAllViews();
            container.addView(ownedContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            ownedContainer.addOnAttachStateChangeListener(this);
            requestNext();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            releaseController();
        }

        /**
         * Runs once. The current lease is released to the core and the owned layout is removed. A
         * refresh already posted still fires, but requestNext then returns at once.
         */
        public void releaseController() {
            if (!released.compareAndSet(false, true)) {
                return;
            }
            ownedContainer.removeOnAttachStateChangeListener(this);
            Lease lease = currentLease;
            currentLease = null;
            if (lease != null) {
                enqueueLeaseEvent(session, lease.handle, lease.leaseId, "release", false, null);
            }
            View owned = ownedContainer;
            ViewParent parent = owned.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(owned);
            }
        }

        /**
         * Each request builds a new delivery. Before any banner is shown, errors go to the
         * listener. Once a banner is showing, errors only schedule another try: a terminal with
         * refresh_delay_ms 30000 retries 30 s later and leaves the current banner in place.
         */
        public void requestNext() {
            if (released.get()) {
                return;
            }
            Delivery delivery = new Delivery() {
                @Override
                public void error(int errorCode, String errorMessage) {
                    error(errorCode, errorMessage, 0L);
                }

                @Override
                public void error(int errorCode, String errorMessage, long refreshDelayMs) {
                    if (currentLease == null) {
                        if (listener != null) {
                            listener.onError(errorCode, errorMessage);
                        }
                        return;
                    }
                    scheduleNext(refreshDelayMs);
                }

                @Override
                public void show(Object providerObject, Lease lease) {
                    // A wrong type or a released controller throws, which executeDelivery reports
                    // as show_failed.
                    if (!(providerObject instanceof DirichletBannerAd) || released.get()) {
                        throw new IllegalStateException("banner provider unavailable");
                    }
                    DirichletBannerAd ad = (DirichletBannerAd) providerObject;
                    ad.setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
                        @Override
                        public void onAdClick() {
                            // Clicks count only for the banner that is displayed right now and
                            // whose lease is still held.
                            if (currentLease == lease && isLeaseActive(lease) && listener != null) {
                                listener.onAdClick();
                            }
                        }

                        @Override
                        public void onAdShow() {
                            // Callbacks from replaced banners are ignored. The next refresh is
                            // scheduled only after the core acknowledges the show.
                            if (currentLease != lease) {
                                return;
                            }
                            enqueueLeaseEvent(session, lease.handle, lease.leaseId, "shown", true, () -> {
                                if (currentLease != lease) {
                                    return;
                                }
                                if (listener != null) {
                                    listener.onAdShow();
                                }
                                scheduleNext(lease.refreshDelayMs);
                            });
                        }

                        @Override
                        public void onAdClose() {
                            if (currentLease != lease) {
                                return;
                            }
                            enqueueLeaseEvent(session, lease.handle, lease.leaseId, "close", false, () -> {
                                if (currentLease != lease) {
                                    return;
                                }
                                // The lease is cleared before releaseController, so the closed
                                // lease is not also sent as a release.
                                currentLease = null;
                                releaseController();
                                if (listener != null) {
                                    listener.onAdClose();
                                }
                            });
                        }
                    });

                    View bannerView = ad.getBannerView();
                    if (bannerView == null) {
                        // A banner with no view gives up its lease. The two-argument error passes
                        // a delay of 0, so while an older banner is showing nothing is retried,
                        // and otherwise the listener gets the error.
                        enqueueLeaseEvent(session, lease.handle, lease.leaseId, "release", false, null);
                        error(200003, "banner view 为空");
                        return;
                    }

                    // The new lease becomes current before the old one is released, so callbacks
                    // from the old banner fail the currentLease check from this point on.
                    Lease previousLease = currentLease;
                    currentLease = lease;
                    ownedContainer.removeAllViews();
                    ownedContainer.addView(bannerView);
                    if (previousLease != null && previousLease != lease) {
                        enqueueLeaseEvent(session, previousLease.handle, previousLease.leaseId, "release", false, null);
                    }
                }
            };
            // take runs on the pool queue. A refused queue goes through the same error path as an
            // empty pool.
            if (!runOnPoolQueue(() -> take(session, request, delivery))) {
                delivery.error(200003, "无填充");
            }
        }

        /**
         * A delay of 0 or less schedules nothing, so the refresh chain stops until a later show
         * schedules it again.
         */
        private void scheduleNext(long delayMs) {
            if (!released.get() && delayMs > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestNext();
                    }
                }, delayMs);
            }
        }
    }

}
