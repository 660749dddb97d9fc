/*
 * Hosts an inline ad surface inside a caller-owned FrameLayout and hands out integer tokens, so
 * other code can drive it without holding the view. register creates a Controller, keeps it weakly
 * in a shared token table and pins it strongly as a tag on the root; attach then binds it to a
 * live SurfaceSession and a renderer. The controller follows attach state, layout and window
 * focus. It renders through the session module once the root is visible, focused and sized, and
 * sends resume or pause to the runtime as those conditions flip. release, takeOverForFallback,
 * finishSurface and an onAdClose callback all end in close, which unlinks the runtime and clears
 * the token and the tag.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public final class InlineAdSurfaceHost {

    private static final String           TAG             = "InlineAdSurfaceHost";
    /**
     * Source of host tokens, handed out only through nextToken so callers see positive values.
     */
    private static final AtomicInteger    NEXT_TOKEN      = new AtomicInteger(1);
    /**
     * Token-to-controller table, guarded by synchronizing on itself; the values are weak, so a
     * collected controller reads as absent and is pruned lazily.
     */
    private static final SparseArray<WeakReference<Controller>> CONTROLLERS = new SparseArray<>();

    private InlineAdSurfaceHost() {}

    public static int register(FrameLayout root, AdType adType) {
        // Returns -1 for null input; find rejects every non-positive token, so -1 never resolves.
        if (root == null || adType == null) return -1;
        int token = nextToken();
        Controller controller = new Controller(token, root, adType);
        synchronized (CONTROLLERS) {
            // Drops collected entries while the lock is held, so the table does not keep growing
            // with dead references.
            pruneLocked();
            CONTROLLERS.put(token, new WeakReference<>(controller));
        }
        // The tag is the strong reference that keeps the controller alive while the root exists;
        // close clears it together with the table entry.
        root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, controller);
        return token;
    }

    public static boolean attach(int hostToken, int surfaceId) {
        Controller controller = find(hostToken);
        // False when the token is unknown or collected, or when bind rejects the surface.
        return controller != null && controller.bind(surfaceId);
    }

    public static void resume(int hostToken) {
        Controller controller = find(hostToken);
        if (controller != null) controller.setOverlayPaused(false);
    }

    public static void pause(int hostToken) {
        Controller controller = find(hostToken);
        if (controller != null) controller.setOverlayPaused(true);
    }

    public static void release(int hostToken) {
        // Removing the entry first makes the token stop resolving at once, even when the close
        // below is deferred.
        Controller controller = remove(hostToken);
        if (controller == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Destroys the runtime instance if it rendered, and takes the root out of its parent
            // or empties it.
            controller.close(/* destroyInstance = */ true, /* keepRoot = */ false);
        } else {
            // Off the main thread, the view work is posted to the root's queue instead.
            controller.root.post(() -> controller.close(true, false));
        }
    }

    public static FrameLayout takeOverForFallback(int hostToken) {
        Controller controller = remove(hostToken);
        if (controller == null) return null;
        // Off the main thread this returns null without closing; the entry was already removed
        // above, so the token no longer resolves.
        if (Looper.myLooper() != Looper.getMainLooper()) return null;
        // Keeps the runtime instance and leaves the root in its parent, so the root returned to
        // the caller stays usable.
        controller.close(/* destroyInstance = */ false, /* keepRoot = */ true);
        return controller.root;
    }

    // Tokens are always positive; the counter is reset to 1 after it overflows.
    private static int nextToken() {
        for (;;) {
            int token = NEXT_TOKEN.getAndIncrement();
            if (token > 0) {
                return token;
            }
            // After the counter wraps, getAndIncrement returns a negative token and leaves token +
            // 1 in the counter. The CAS resets it to 1 unless another thread moved it first, and
            // the loop tries again. Example: after MAX_VALUE is handed out, the next call reads
            // MIN_VALUE, the counter holds MIN_VALUE + 1, the CAS stores 1 and the retry returns
            // 1.
            NEXT_TOKEN.compareAndSet(token + 1, 1);
        }
    }

    private static Controller find(int hostToken) {
        // Non-positive tokens, including the -1 from a failed register, are rejected without
        // taking the lock.
        if (hostToken <= 0) return null;
        synchronized (CONTROLLERS) {
            WeakReference<Controller> ref = CONTROLLERS.get(hostToken);
            Controller controller = ref == null ? null : ref.get();
            if (controller == null) {
                // The entry of a collected controller is dropped here, so later lookups stop
                // finding it.
                CONTROLLERS.remove(hostToken);
            }
            return controller;
        }
    }

    /**
     * Unlike find, this accepts any token and always deletes the entry; it returns null if the
     * entry was absent or collected.
     */
    private static Controller remove(int hostToken) {
        synchronized (CONTROLLERS) {
            WeakReference<Controller> ref = CONTROLLERS.get(hostToken);
            CONTROLLERS.remove(hostToken);
            return ref == null ? null : ref.get();
        }
    }

    private static void pruneLocked() {
        for (int index = CONTROLLERS.size() - 1; index >= 0; index--) {
            WeakReference<Controller> ref = CONTROLLERS.valueAt(index);
            if (ref == null || ref.get() == null) {
                CONTROLLERS.removeAt(index);
            }
        }
    }

    /**
     * Owns one root's binding to a surface: the session, renderer, listeners and foreground state.
     * View-touching methods expect the main thread, and the public entry points post to the root
     * when called from elsewhere.
     */
    public static final class Controller
            implements SurfaceSession.CallbackHandler,
            View.OnAttachStateChangeListener,
            View.OnLayoutChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener {

        private final int                token;
        private final FrameLayout        root;
        private final AdType             adType;
        /**
         * Clears the scheduled flag before rebinding, so a slot change made during the bind can
         * schedule a fresh update.
         */
        private final Runnable providerActionUpdate = () -> {
            providerActionUpdateScheduled = false;
            bindProviderSurface();
        };

        private boolean                closed;
        /**
         * Set by the first real render; it gates foreground and decides whether close destroys the
         * instance.
         */
        private boolean                rendered;
        private boolean                observingWindowFocus;
        /**
         * Last foreground state sent to the runtime, so resume and pause go out only on a change.
         */
        private boolean                foreground;
        private boolean                overlayPaused;
        private boolean                providerActionUpdateScheduled;
        private SurfaceSession         session;
        private DefaultViewRenderer    renderer;
        /**
         * -1 means unbound; bind refuses a second binding while this is non-negative.
         */
        private int                    surfaceId        = -1;
        private int                    instanceId       = -1;
        /**
         * Pixel size of the last render, used to skip re-rendering at an unchanged size.
         */
        private int                    lastWidth        = -1;
        private int                    lastHeight       = -1;
        /**
         * Media view last handed to the provider; a different view forces a full rebind.
         */
        private View                   providerBoundMedia;
        private ProviderInteractionViews registeredProviderInteractionViews;
        private ProviderActionSlots    providerActionSlots;
        private ProviderActionSlots.Listener providerActionSlotsListener;

        public Controller(int token, FrameLayout root, AdType adType) {
            this.token = token;
            this.root = root;
            this.adType = adType;
        }

        public boolean bind(int requestedSurfaceId) {
            // Rejects a closed controller, a negative id, or a controller that is already bound.
            if (closed || requestedSurfaceId < 0 || surfaceId >= 0) return false;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            SurfaceSession pending = runtime.surfaceSessions().getLive(requestedSurfaceId);
            // Only a live session that has a module can render.
            if (pending == null || pending.module() == null) return false;

            session = pending;
            surfaceId = requestedSurfaceId;
            instanceId = pending.instanceId();

            renderer = new DefaultViewRenderer(root.getContext(), root);
            // On failure every field set above is rolled back, so the controller is unbound again
            // and bind may be retried.
            if (!runtime.attachSurfaceRenderer(surfaceId, renderer)) {
                renderer.destroy();
                renderer = null;
                session = null;
                surfaceId = -1;
                instanceId = -1;
                return false;
            }

            runtime.surfaceSessions().registerCallbackHandler(surfaceId, this);
            root.addOnAttachStateChangeListener(this);
            root.addOnLayoutChangeListener(this);
            // If the root is not attached yet, onViewAttachedToWindow starts focus observation
            // later.
            if (root.isAttachedToWindow()) observeWindowFocus();
            // Deferred to the root's queue; renderIfReady checks size and focus itself, so an
            // early run only pauses and waits for a later trigger.
            root.post(this::renderIfReady);
            return true;
        }

        public void setOverlayPaused(boolean paused) {
            // Runs on the main thread; on a closed controller or with an unchanged value it does
            // nothing.
            Runnable update = () -> {
                if (closed || overlayPaused == paused) return;
                overlayPaused = paused;
                dispatchForeground();
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                root.post(update);
            }
        }

        @Override public boolean isSurfaceGone() {
            return closed;
        }

        /**
         * Ends the surface without destroying the runtime instance, unlike release.
         */
        @Override public void finishSurface() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                close(/* destroyInstance = */ false, /* keepRoot = */ false);
            } else {
                root.post(() -> close(false, false));
            }
        }

        public void close(boolean destroyInstance, boolean keepRoot) {
            // Idempotent: a second call returns at once.
            if (closed) return;
            closed = true;
            // release or takeOverForFallback may already have removed the entry; removing it again
            // does nothing.
            InlineAdSurfaceHost.remove(token);
            stopObservingWindowFocus();
            root.removeOnAttachStateChangeListener(this);
            root.removeOnLayoutChangeListener(this);
            // Also cancels any pending provider rebind, so it cannot run after teardown.
            stopObservingProviderActionSlots();

            DefaultViewRenderer ownedRenderer = renderer;
            renderer = null;
            providerBoundMedia = null;
            if (surfaceId >= 0) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                // Destroy is sent only for an instance that actually rendered and is still live;
                // takeOverForFallback and finishSurface pass false and skip it.
                if (destroyInstance && rendered && runtime.isInstanceLive(instanceId)) {
                    runtime.triggerDestroy(instanceId, surfaceId);
                }
                runtime.surfaceSessions().unregisterCallbackHandler(surfaceId, this);
                if (ownedRenderer != null) runtime.detachSurfaceRenderer(surfaceId, ownedRenderer);
                runtime.destroySurfaceSessionFromActivity(surfaceId);
            }
            if (ownedRenderer != null) ownedRenderer.destroy();

            // With keepRoot false, the root is pulled from its parent, or only emptied when its
            // parent is not a ViewGroup.
            if (!keepRoot) {
                if (root.getParent() instanceof ViewGroup) {
                    ((ViewGroup) root.getParent()).removeView(root);
                } else {
                    root.removeAllViews();
                }
            }
            root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, null);
            session = null;
            surfaceId = -1;
            instanceId = -1;
        }

        @Override public void onSurfaceCallback(String callbackName, String dataJson) {
            if (closed) return;
            // Web-view callbacks go to the actuator with this surface's ad type and ids.
            if (InternalWebViewCallbackActuator.handles(callbackName)) {
                InternalWebViewCallbackActuator.open(
                        root.getContext(),
                        dataJson,
                        adType,
                        instanceId,
                        surfaceId
                );
                return;
            }
            if ("onProviderSplashSurfaceReady".equals(callbackName)) {
                bindProviderSurface();
                return;
            }
            if ("onCoreRuntimeFatal".equals(callbackName)) {
                // Only splash provider hosts are told that the core is fatal.
                if (session != null && session.adImpl() instanceof SplashProviderHost) {
                    ((SplashProviderHost) session.adImpl()).onSplashCoreUnavailable();
                }
                return;
            }
            if ("onAdClose".equals(callbackName)) {
                // Posted even on the main thread, so the close runs after this callback returns,
                // and it destroys the instance.
                root.post(() -> close(true, false));
            }
        }

        private void bindProviderSurface() {
            // Only sessions whose ad implementation is a SplashProviderHost bind a provider
            // surface.
            if (session == null || !(session.adImpl() instanceof SplashProviderHost)) return;
            SplashProviderHost providerHost = (SplashProviderHost) session.adImpl();
            View media = renderer.findViewByDebugKey("splash.role.media");
            if (media == null) {
                providerHost.onSplashSurfaceBindFailed("Splash media slot is unavailable");
                return;
            }
            // A fresh snapshot is taken against root on each call, so changed slots are picked up.
            ProviderInteractionViews interactionViews =
                    renderer.getProviderActionSlots().snapshot(root);
            for (View view : interactionViews.allViews()) {
                ProviderInteractionOwnership.transfer(view);
            }
            try {
                // A new or changed media view triggers a full bind and starts listening for slot
                // changes. The same media with different views only asks the provider to update.
                if (providerBoundMedia != media) {
                    providerHost.bindSplashSurface(
                            root.getContext(),
                            root,
                            media,
                            interactionViews,
                            renderer.getProviderAttributionSlots()
                    );
                    providerBoundMedia = media;
                    registeredProviderInteractionViews = interactionViews;
                    observeProviderActionSlots(renderer.getProviderActionSlots());
                } else if (!interactionViews.sameViews(registeredProviderInteractionViews)
                        && providerHost.updateSplashInteractionViews(interactionViews)) {
                    registeredProviderInteractionViews = interactionViews;
                }
            } catch (Throwable error) {
                // When the exception has no message, the simple class name of the error is
                // reported.
                String message = error.getMessage();
                providerHost.onSplashSurfaceBindFailed(
                        message == null ? error.getClass().getSimpleName() : message
                );
            }
        }

        @Override public void onViewAttachedToWindow(View v) {
            observeWindowFocus();
            root.post(this::renderIfReady);
        }

        @Override public void onViewDetachedFromWindow(View v) {
            // Re-evaluates foreground so the runtime hears the change, then drops the focus
            // listener.
            dispatchForeground();
            stopObservingWindowFocus();
        }

        private void observeWindowFocus() {
            if (observingWindowFocus) return;
            ViewTreeObserver observer = root.getViewTreeObserver();
            // A dead observer cannot take listeners; the flag stays false so a later attach tries
            // again.
            if (observer.isAlive()) {
                observer.addOnWindowFocusChangeListener(this);
                observingWindowFocus = true;
            }
        }

        private void stopObservingWindowFocus() {
            if (!observingWindowFocus) return;
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(this);
            // Cleared in every case, so observeWindowFocus registers afresh on the next attach.
            observingWindowFocus = false;
        }

        @Override public void onWindowFocusChanged(boolean hasFocus) {
            dispatchForeground();
            // Gaining focus may be the condition renderIfReady was waiting for.
            if (hasFocus) root.post(this::renderIfReady);
        }

        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // At the same size only foreground may have changed. A new size, e.g. 1080x600 to
            // 1080x800, schedules a render so the module gets the new dimensions.
            if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                dispatchForeground();
            } else {
                root.post(this::renderIfReady);
            }
        }

        private void renderIfReady() {
            // Any unmet condition still re-evaluates foreground, which pauses a surface that was
            // running.
            if (closed || session == null || renderer == null || !root.isAttachedToWindow()
                    || root.getWindowVisibility() != View.VISIBLE || !root.hasWindowFocus()
                    || root.getWidth() <= 0 || root.getHeight() <= 0) {
                dispatchForeground();
                return;
            }

            int width = root.getWidth();
            int height = root.getHeight();
            dispatchForeground();
            // Already rendered at this size: nothing is redrawn, and only foreground was
            // refreshed.
            if (rendered && width == lastWidth && height == lastHeight) {
                return;
            }
            lastWidth = width;
            lastHeight = height;
            rendered = true;
            // The earlier call runs before rendered is set and cannot resume; this one, with
            // rendered true, sends the resume before the render call.
            dispatchForeground();

            // Sizes go to the module in density-independent units: 1080 px at density 2.75 gives
            // about 392.7. A non-positive density falls back to 1 so it is never divided by.
            float density = root.getResources().getDisplayMetrics().density;
            if (density <= 0f) density = 1f;
            String function = session.wasmFunction();
            // Sessions without their own render function use the splash default.
            if (function == null || function.length() == 0) {
                function = "ad_render_splash";
            }
            session.module().callVoid(
                    function,
                    instanceId,
                    surfaceId,
                    width / density,
                    height / density
            );
        }

        private void dispatchForeground() {
            // Foreground requires every condition here; overlayPaused lets callers pause a surface
            // that is otherwise visible.
            boolean nextForeground = !closed
                    && !overlayPaused
                    && rendered
                    && root.isAttachedToWindow()
                    && root.getWindowVisibility() == View.VISIBLE
                    && root.hasWindowFocus();
            // Nothing is sent when the state is unchanged or the controller is unbound, so resume
            // and pause alternate.
            if (nextForeground == foreground || instanceId < 0 || surfaceId < 0) return;
            foreground = nextForeground;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (nextForeground) {
                runtime.triggerResume(instanceId, surfaceId);
            } else {
                runtime.triggerPause(instanceId, surfaceId);
            }
        }

        private void observeProviderActionSlots(ProviderActionSlots slots) {
            // Observing the same slots again does nothing; switching slots first detaches the old
            // listener.
            if (providerActionSlots == slots && providerActionSlotsListener != null) return;
            stopObservingProviderActionSlots();
            providerActionSlots = slots;
            // The snapshot argument is ignored because bindProviderSurface takes its own.
            providerActionSlotsListener = (snapshot) -> scheduleProviderActionUpdate();
            slots.addListener(providerActionSlotsListener);
        }

        private void scheduleProviderActionUpdate() {
            // Coalesces a burst of slot changes into one posted rebind.
            if (closed || providerActionUpdateScheduled) return;
            providerActionUpdateScheduled = true;
            root.post(providerActionUpdate);
        }

        private void stopObservingProviderActionSlots() {
            // Cancels a pending rebind before the listener is dropped.
            root.removeCallbacks(providerActionUpdate);
            providerActionUpdateScheduled = false;
            if (providerActionSlots != null && providerActionSlotsListener != null) {
                providerActionSlots.removeListener(providerActionSlotsListener);
            }
            providerActionSlots = null;
            providerActionSlotsListener = null;
            registeredProviderInteractionViews = null;
        }
    }
}
