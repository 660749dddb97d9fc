/*
 * Runs a provider-rendered splash ad through the Wasm Core runtime and switches to a native
 * fallback splash when Core is unavailable or fails. show() builds the presenter and start() runs
 * on the main thread: it checks the Activity and runtime, loads the Core module and verifies its
 * exports. On the runtime queue it creates an instance and loads the creative, then posts
 * present() to attach the provider root. Core reports back through onCallback, which maps event
 * names onto HostEvents. Provider view events enter through accept() and are forwarded to Core,
 * and they are queued while a bind is running.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.BundleUri;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.AndroidSplashFallback;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SplashProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderSplashPresenter
        implements AdCallbackListener, SplashProviderHost, ProviderEventSink {

    private static final String TAG = "ProviderSplashPresenter";

    /**
     * Core export names; prepare() requires all four before it creates an instance and falls back
     * if any is missing.
     */
    private static final String FN_LOAD = "ad_load_normalized_splash_instance";
    private static final String FN_EVENT = "ad_provider_splash_event_instance";
    private static final String FN_PRESENT = "ad_present_splash_instance_v2";
    private static final String FN_RENDER = "ad_render_splash";
    /**
     * Cap on events queued during a bind: with 64 already queued, the 65th event clears the queue,
     * ends binding and sends a failure event instead of being added.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by dispose(); atomic because it is read both on the main thread and on the runtime
     * queue thread in prepareOnRuntime().
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Ensures releaseSplashProvider() runs at most once, whether it is reached from dispose() or
     * from Core's release callback.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Holds events raised while session.bindSplash runs; they are sent in arrival order once the
     * bind returns.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();

    private final Context context;
    private final WeakReference<ViewGroup> containerRef;
    private final WeakReference<Activity> activityRef;
    private final ProviderSplashSession session;
    private final ProviderSplashSession.HostEvents hostEvents;
    private final ProviderSplashSession.LoadFacts loadFacts;
    private final String fallbackImageUrl;

    /**
     * Volatile because prepareOnRuntime() writes it on the runtime queue while main-thread code
     * reads it through instance() and disposeCoreOnly().
     */
    private volatile WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private FrameLayout root;
    private AndroidSplashFallback.Session fallbackSession;
    /**
     * Last view known to have produced an event; it is passed to click and show callbacks and to
     * motion actions, with root used when it is null.
     */
    private View latestClickView;
    private boolean binding;
    private boolean fallbackActive;
    private boolean rendered;
    private boolean shown;
    private boolean timeOver;
    /**
     * -1 means no inline host registration; positive values come from InlineAdSurfaceHost.register
     * and are released in dispose() or cleared by fallback takeover.
     */
    private int hostToken = -1;

    private ProviderSplashPresenter(ViewGroup container, Activity activity,
            ProviderSplashSession session, ProviderSplashSession.HostEvents events,
            ProviderSplashSession.LoadFacts loadFacts, String fallbackImageUrl) {
        containerRef = new WeakReference<>(container);
        activityRef = new WeakReference<>(activity);
        // Only the application context is held strongly, while the Activity and container stay
        // weak; a null Activity leaves context null, which start() treats as failure.
        context = activity != null ? activity.getApplicationContext() : null;
        this.session = session;
        hostEvents = events;
        this.loadFacts = loadFacts;
        this.fallbackImageUrl = safe(fallbackImageUrl);
    }

    /**
     * Resolves the Activity by unwrapping the container's context, then starts at once; the
     * returned presenter lets the caller call dispose() later.
     */
    public static ProviderSplashPresenter show(ViewGroup container,
            ProviderSplashSession session, ProviderSplashSession.HostEvents events,
            ProviderSplashSession.LoadFacts loadFacts, String fallbackImageUrl) {
        Activity activity = resolveActivity(container);
        ProviderSplashPresenter presenter = new ProviderSplashPresenter(
                container, activity, session, events, loadFacts, fallbackImageUrl);
        presenter.start();
        return presenter;
    }

    @Override
    public FrameLayout createSplashRoot(Context context) {
        return session.createSplashRoot(context);
    }

    @Override
    public void bindSplashSurface(Context context, FrameLayout root, View clickView,
            List<View> clickViews, ProviderAttributionSlots attributionSlots) {
        // The single list serves as both the click and the creative views, with no direct-download
        // views.
        bindSplashSurface(context, root, clickView,
                new ProviderInteractionViews(clickViews, clickViews, null),
                attributionSlots);
    }

    @Override
    public void bindSplashSurface(Context context, FrameLayout root, View clickView,
            ProviderInteractionViews interactionViews,
            ProviderAttributionSlots attributionSlots) {
        Activity activity = activityRef.get();
        // The exception propagates to the caller; nothing has been bound and no event is sent.
        if (!isUsable(activity)) {
            throw new IllegalStateException("Splash Activity is unavailable during bind");
        }
        // While this is true, accept() queues events that bindSplash raises synchronously, so Core
        // receives them after the surface-bound event sent below.
        binding = true;
        try {
            // Picks the first of all interaction views, or clickView when interactionViews is null
            // or empty.
            latestClickView = interactionViews == null || interactionViews.allViews().isEmpty() ? clickView
                    : interactionViews.allViews().get(0);
            providerInteractionViews = interactionViews == null
                    ? new ProviderInteractionViews(null, null, null)
                    : interactionViews;
            session.bindSplash(activity, root, clickView, providerInteractionViews,
                    attributionSlots, this);
            // surfaceBound makes the ProviderEvent.simple(1) notification go out only on the first
            // successful bind, even if bind is called again.
            if (!surfaceBound) {
                surfaceBound = true;
                send(ProviderEvent.simple(1));
            }
            // Binding is cleared before draining so that send() goes straight to Core; draining
            // stops early if the presenter is disposed midway.
            binding = false;
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable error) {
            // Queued events are discarded, a failure event is sent to Core and the error is
            // rethrown to the caller.
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(
                    2,
                    -1,
                    error.getMessage()));
            throw error;
        }
    }

    @Override
    public boolean updateSplashInteractionViews(ProviderInteractionViews interactionViews) {
        // A null argument becomes empty views; they are stored only if the session accepted the
        // update, so accept() resolves clicks against the views the provider actually uses.
        ProviderInteractionViews safeViews = interactionViews == null
                ? new ProviderInteractionViews(null, null, null)
                : interactionViews;
        boolean updated = session.updateSplashInteractionViews(
                safeViews.getClickViews(),
                safeViews.getCreativeViews(),
                safeViews.getDirectDownloadViews());
        if (updated) {
            providerInteractionViews = safeViews;
        }
        return updated;
    }

    @Override
    public void accept(ProviderEvent event) {
        // Once the fallback is active, the Core instance has been disposed, so provider events
        // have nowhere to go and are dropped.
        if (event == null || disposed.get() || fallbackActive) {
            return;
        }
        // Kind 4 events are rebuilt as click events whose code ProviderClickCallbacks resolves
        // from the source view and the current interaction views, given the bounds 6100 and 6108.
        if (event.kind == 4) {
            int code = ProviderClickCallbacks.resolve(
                    event.sourceView,
                    providerInteractionViews,
                    6100, 6108);
            event = ProviderEvent.clicked(event.sourceView, code);
        }
        if (event.sourceView != null) {
            latestClickView = event.sourceView;
        }
        // During a bind, events are queued instead of sent; see MAX_BINDING_EVENTS for the
        // overflow case.
        if (binding) {
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(
                        13,
                        -2,
                        "Splash provider event queue overflow"));
                return;
            }
            bindingEvents.addLast(event);
            return;
        }
        send(event);
    }

    @Override
    public void onSplashCoreUnavailable() {
        // Switches to the native fallback when the provider reports that the Core splash runtime
        // became unavailable.
        startFallback("Core Splash runtime became unavailable");
    }

    @Override
    public void onSplashSurfaceBindFailed(String reason) {
        send(ProviderEvent.failed(
                2,
                -1,
                reason));
    }

    @Override
    public void onCallback(String event, String payload) {
        // Release is handled even after dispose because releaseProvider() has its own once-only
        // guard.
        if ("onProviderSplashRelease".equals(event)) {
            releaseProvider();
            return;
        }
        if (disposed.get()) {
            return;
        }
        // A positive trigger is posted to the main thread as a motion action on the latest click
        // view; a zero or missing trigger falls through and matches no case, so it does nothing.
        if ("onProviderSplashClickRequest".equals(event)) {
            int trigger = json(payload).optInt("trigger", 0);
            if (trigger > 0) {
                mainHandler.post(() -> session.performSplashMotionAction(latestClickView, trigger));
                return;
            }
        }
        // json() never throws: a null or malformed payload gives an empty object, so the opt*
        // reads return their defaults.
        JSONObject data = json(payload);
        switch (event) {
            case "onSplashRenderSuccess":
                // The rendered and shown flags are shared with the fallback listener, so the host
                // sees each of bound and show at most once.
                if (!rendered) {
                    rendered = true;
                    hostEvents.onSplashBound(root, data.optLong("countdown_ms", 0L));
                }
                return;
            case "onAdShow":
                if (!shown) {
                    shown = true;
                    hostEvents.onShow(firstNonNull(latestClickView, root));
                }
                return;
            case "onCoreRuntimeFatal":
            case "onError":
                // The payload's message becomes the fallback reason, or the event name when there
                // is none.
                startFallback(data.optString("message", event));
                return;
            case "onAdTimeOver":
                // Recorded so that a later onAdClose does not also report onClose to the host.
                timeOver = true;
                hostEvents.onSplashTimeOver();
                return;
            case "onAdClose":
                try {
                    if (!timeOver) {
                        hostEvents.onClose();
                    }
                } finally {
                    // dispose() runs in finally, so a host callback that throws still tears the
                    // presenter down.
                    dispose();
                }
                return;
            default:
                dispatchCommon(event, data);
        }
    }

    /**
     * Maps the remaining Core events onto host callbacks and ignores unknown ones; missing fields
     * read as 0 or an empty string, except the explicit -1 and 0 defaults.
     */
    private void dispatchCommon(String event, JSONObject data) {
        switch (event) {
            case "onAdClick":
                hostEvents.onClick(firstNonNull(latestClickView, root));
                break;
            case "onAdSkip": hostEvents.onSplashSkipped(); break;
            case "onProviderDownloadStart":
                hostEvents.onDownloadStart(data.optLong("app_size"),
                        data.optString("app_name"), data.optString("file_name"));
                break;
            case "onProviderDownloadPause":
                hostEvents.onDownloadPause(data.optLong("app_size"), data.optLong("total_bytes"),
                        data.optLong("current_bytes"), data.optString("app_name"),
                        data.optString("file_name"));
                break;
            case "onProviderDownloadError":
                hostEvents.onDownloadFailure(
                        data.optLong("app_size"),
                        data.optLong("total_bytes"),
                        data.optLong("current_bytes"),
                        data.optString("app_name"),
                        data.optString("file_name"),
                        data.optInt("argument", -1),
                        data.optString("message"));
                break;
            case "onProviderDownloadComplete":
                hostEvents.onDownloadComplete(data.optLong("app_size"), data.optLong("total_bytes"),
                        data.optString("app_name"), data.optString("file_name"));
                break;
            case "onProviderInstalled":
                hostEvents.onInstalled(data.optLong("app_size"), data.optString("app_name"),
                        data.optString("file_name"));
                break;
            case "onVideoPrepared": hostEvents.onVideoPrepared(); break;
            case "onVideoPlay": hostEvents.onVideoStart(); break;
            case "onVideoPause": hostEvents.onVideoPause(); break;
            case "onVideoResume": hostEvents.onVideoResume(); break;
            case "onVideoComplete": hostEvents.onVideoComplete(data.optLong("argument", 0L)); break;
            default: break;
        }
    }

    /**
     * compareAndSet lets only the first call proceed. It then clears queued events, releases the
     * fallback and the inline host token, disposes the Core instance, releases the provider and
     * detaches and empties the root.
     */
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        bindingEvents.clear();
        AndroidSplashFallback.Session fallback = fallbackSession;
        fallbackSession = null;
        if (fallback != null) {
            fallback.release();
        }
        if (hostToken > 0) {
            InlineAdSurfaceHost.release(hostToken);
            hostToken = -1;
        }
        disposeCoreOnly();
        releaseProvider();
        if (root != null && root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        if (root != null) {
            root.removeAllViews();
        }
        root = null;
    }

    private void start() {
        // Re-posts itself so that all view and host work below happens on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        if (disposed.get()) {
            return;
        }
        // Without a usable Activity or container there is nowhere for a fallback to draw, so this
        // reports a render failure and close instead of falling back.
        if (context == null || session == null || hostEvents == null || loadFacts == null
                || containerRef.get() == null || !isUsable(activityRef.get())) {
            failWithoutSurface("Splash container Activity is unavailable");
            return;
        }
        // Initialization failure and a runtime that is not ready both lead to the native fallback.
        if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(context)) {
            startFallback("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFallback("Core runtime is unavailable");
            return;
        }
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }
            @Override public void onError(Exception error) {
                startFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get()) {
            return;
        }
        // All four exports must exist; the first missing one is named in the fallback reason.
        for (String name : new String[] { FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER }) {
            if (!module.hasFunction(name)) {
                startFallback(BundleUri.concat("Core Splash provider export is unavailable: ", name));
                return;
            }
        }
        // Instance creation and creative loading run on the runtime queue; if the task cannot be
        // queued, the fallback starts.
        boolean queued = runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module));
        if (!queued) {
            startFallback("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // instanceRef is set before the disposed check so that an instance created after
            // dispose is still disposed explicitly here.
            WeakReference<WasmAdInstance> newRef = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = newRef.get();
            instanceRef = newRef;
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                startFallback("Core Splash instance could not be created");
                return;
            }
            // Registered before the load call so Core callbacks can reach this presenter;
            // present() registers it again with the Activity.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Only a result of 1 counts as accepted; for example, 0 leads to a fallback with the
            // reason "Core rejected normalized Splash: 0".
            int code = module.callIntSync(FN_LOAD, instance.instanceId(),
                    session.normalizedSplashCreative(), loadMeta().toString());
            if (code != 1) {
                startFallback("Core rejected normalized Splash: " + code);
                return;
            }
            // Posted because present() creates and attaches views on the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable error) {
            startFallback("Core Splash preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        if (disposed.get() || instance.isDisposed()) {
            return;
        }
        ViewGroup container = containerRef.get();
        Activity activity = activityRef.get();
        if (container == null || !isUsable(activity)) {
            startFallback("Splash container ended before present");
            return;
        }
        try {
            root = session.createSplashRoot(container.getContext());
            if (root == null) {
                throw new IllegalStateException("Provider Splash root is null");
            }
            // The container's existing children are removed and the provider root fills it.
            container.removeAllViews();
            container.addView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            hostEvents.onPresentationStarted(activity);

            runtime.registerAdSurface(instance.instanceId(), instance.module(),
                    this, this, activity);
            // A token that is zero or negative throws, and the catch below turns that into a
            // fallback.
            hostToken = InlineAdSurfaceHost.register(root, AdType.SplashAd);
            if (hostToken <= 0) {
                throw new IllegalStateException("Inline Splash host registration failed");
            }
            // The result arrives asynchronously: an admission rejection fails without a surface, a
            // positive code means success, and any other code falls back unless the presenter is
            // already disposed.
            instance.module().callInt(
                    FN_PRESENT,
                    code -> {
                        if (ShowHostFacts.isAdmissionRejection(code) && !disposed.get()) {
                            failWithoutSurface(CoreMessageFormatter.format(
                                    "Core rejected Splash presentation: ", code));
                            return;
                        }
                        if (code > 0 || disposed.get()) {
                            return;
                        }
                        startFallback(CoreMessageFormatter.format(
                                "Core Splash attach failed: ", code));
                    },
                    instance.instanceId(), hostToken, ShowHostFacts.forInline(root));
        } catch (Throwable error) {
            startFallback("Provider Splash presentation could not start");
        }
    }

    /**
     * Hops to the main thread, then runs at most once per presenter because fallbackActive stays
     * set.
     */
    private void startFallback(String reason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startFallback(reason));
            return;
        }
        if (disposed.get() || fallbackActive) {
            return;
        }
        fallbackActive = true;
        // Reuses the root taken from the inline host when there is one; the token is reset so
        // dispose() does not release it.
        if (hostToken > 0) {
            FrameLayout takenOver = InlineAdSurfaceHost.takeOverForFallback(hostToken);
            if (takenOver != null) {
                root = takenOver;
            }
            hostToken = -1;
        }
        // Core is disposed after the root is secured, so instance() then returns null and send()
        // becomes a no-op.
        ensureFallbackRoot();
        disposeCoreOnly();
        if (root == null) {
            failWithoutSurface(reason);
            return;
        }
        fallbackSession = AndroidSplashFallback.show(root, fallbackImageUrl,
                new AndroidSplashFallback.Listener() {
            // Reports bound and show only if Core has not already reported them.
            @Override public void onShow(long countdownMs) {
                if (!rendered) {
                    rendered = true;
                    hostEvents.onSplashBound(root, countdownMs);
                }
                if (!shown) {
                    shown = true;
                    hostEvents.onShow(root);
                }
            }

            @Override public void onValidShow() {
            }

            // A skip reports skipped and close; natural expiry reports only time-over. Both then
            // dispose.
            @Override public void onFinished(boolean skipped) {
                if (skipped) {
                    hostEvents.onSplashSkipped();
                    hostEvents.onClose();
                } else {
                    timeOver = true;
                    hostEvents.onSplashTimeOver();
                }
                dispose();
            }
        });
    }

    /**
     * Reports LOAD_FAILED and close, then disposes; it does nothing once disposed.
     */
    private void failWithoutSurface(String reason) {
        if (disposed.get()) {
            return;
        }
        hostEvents.onRenderFailure(root, ErrorCodeEnum.LOAD_FAILED.getCode(), reason);
        hostEvents.onClose();
        dispose();
    }

    /**
     * Creates and attaches a root only when none exists; a missing container or a null root from
     * the session leaves root null.
     */
    private void ensureFallbackRoot() {
        if (root != null) {
            return;
        }
        ViewGroup container = containerRef.get();
        if (container == null) {
            return;
        }
        root = session.createSplashRoot(container.getContext());
        if (root == null) {
            return;
        }
        container.removeAllViews();
        container.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Activity activity = activityRef.get();
        if (isUsable(activity)) {
            hostEvents.onPresentationStarted(activity);
        }
    }

    private void disposeCoreOnly() {
        // The reference is cleared before disposing so that later instance() calls see no
        // instance.
        WasmAdInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    private JSONObject loadMeta() throws JSONException {
        return loadFacts.toJson();
    }

    private void send(ProviderEvent event) {
        WasmAdInstance instance = instance();
        // Events are dropped when there is no live Core instance, for example before preparation
        // finishes or after fallback.
        if (instance == null || event == null) {
            return;
        }
        instance.module().callInt(FN_EVENT, code -> {
            if (code < 0) {
                disposed.get();
            }
        }, instance.instanceId(), event.toJson());
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        // A disposed instance is treated as absent.
        return instance != null && !instance.isDisposed() ? instance : null;
    }

    private boolean surfaceBound;
    /**
     * Starts empty, so clicks resolved before any bind use empty views.
     */
    private ProviderInteractionViews providerInteractionViews =
            new ProviderInteractionViews(null, null, null);

    private void releaseProvider() {
        if (providerReleased.compareAndSet(false, true)) {
            session.releaseSplashProvider();
        }
    }

    /**
     * Walks the ContextWrapper chain down to an Activity; a context that is not a wrapper, or one
     * whose base is itself, gives null.
     */
    private static Activity resolveActivity(View anchor) {
        Context context = anchor == null ? null : anchor.getContext();
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) {
                return null;
            }
            context = next;
        }
        return null;
    }

    private static boolean isUsable(Activity activity) {
        // Usable means non-null and neither finishing nor destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static JSONObject json(String value) {
        try {
            // A null value parses as an empty object, and a parse error also yields an empty
            // object.
            return new JSONObject(value == null ? "{}" : value);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static View firstNonNull(View primary, View fallback) {
        return primary != null ? primary : fallback;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
