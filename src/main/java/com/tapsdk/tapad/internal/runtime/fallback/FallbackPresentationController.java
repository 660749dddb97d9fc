/*
 * Drives one fallback ad presentation by sending lifecycle events to a native state machine and
 * carrying out the effects it returns. The public calls start, close and destroy, plus the
 * renderer and watchdog callbacks, each post a task to mainDispatcher. Each task gets an
 * EffectBatch from RuntimePort, and apply adopts the batch's state and runs its effects in order:
 * arm the watchdog, render, or terminate. Mutable fields are written only inside those posted
 * tasks. Termination happens at most once; it cancels the watchdog, destroys the renderer,
 * releases the native session and notifies the TerminalListener, and failures fall back to
 * RENDERER_FAILED.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

public final class FallbackPresentationController {

    public enum State {
        IDLE,
        PRESENTING,
        TERMINAL;

        /**
         * Maps the state code from an EffectBatch to an enum value. Any code outside the three
         * known ones returns null, which apply treats as a failure.
         */
        public static State fromRust(int stableCode) {
            if (stableCode == FallbackPresentationRuntime.STATE_IDLE) return IDLE;
            if (stableCode == FallbackPresentationRuntime.STATE_PRESENTING) {
                return PRESENTING;
            }
            if (stableCode == FallbackPresentationRuntime.STATE_TERMINAL) {
                return TERMINAL;
            }
            return null;
        }
    }

    public enum TerminalReason {
        CLOSED(FallbackPresentationRuntime.TERMINAL_CLOSED),
        WATCHDOG(FallbackPresentationRuntime.TERMINAL_WATCHDOG),
        INVALID_SPEC(FallbackPresentationRuntime.TERMINAL_INVALID_SPEC),
        ASSET_UNAVAILABLE(FallbackPresentationRuntime.TERMINAL_ASSET_UNAVAILABLE),
        RENDERER_FAILED(FallbackPresentationRuntime.TERMINAL_RENDERER_FAILED),
        DESTROYED(FallbackPresentationRuntime.TERMINAL_DESTROYED);

        private final int stableCode;

        TerminalReason(int stableCode) {
            this.stableCode = stableCode;
        }

        public int getStableCode() {
            return stableCode;
        }

        /**
         * Does a linear lookup over the reasons, and an unknown code yields null. TerminalResult
         * and failOpen both turn null into RENDERER_FAILED.
         */
        public static TerminalReason fromStableCode(int stableCode) {
            for (TerminalReason reason : values()) {
                if (reason.stableCode == stableCode) return reason;
            }
            return null;
        }
    }

    public static final class TerminalResult {
        private final TerminalReason reason;

        public TerminalResult(TerminalReason reason) {
            // Replacing null here means listeners always receive a non-null reason.
            this.reason = reason == null ? TerminalReason.RENDERER_FAILED : reason;
        }

        public TerminalReason getReason() {
            return reason;
        }
    }

    public interface Clock {
        long currentTimeMillis();
        long elapsedRealtimeMillis();
    }

    public interface MainDispatcher {
        void post(Runnable task);
    }

    public interface Scheduler {
        Cancellable schedule(Runnable task, long delayMillis);
    }

    public interface Cancellable {
        void cancel();
    }

    public interface Renderer {
        void render(int durationMs, RenderListener listener);
        void destroy();
    }

    public interface RenderListener {
        void onClose();
        void onFailed();
    }

    public interface TerminalListener {
        void onTerminal(TerminalResult result);
    }

    /**
     * Seam over the native calls so tests can supply their own batches. Each method returns the
     * new state plus effects or throws DispatchException, which the controller turns into a
     * RENDERER_FAILED termination.
     */
    public interface RuntimePort {
        FallbackPresentationRuntime.EffectBatch start(
                int instanceId,
                int surfaceId,
                long startWallMs,
                byte[] specBytes
        ) throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch watchdog(
                int instanceId,
                int surfaceId
        ) throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch close(
                int instanceId,
                int surfaceId,
                int visibleElapsedMs
        ) throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch rendererFailed(
                int instanceId,
                int surfaceId
        ) throws FallbackPresentationRuntime.DispatchException;

        FallbackPresentationRuntime.EffectBatch destroy(
                int instanceId,
                int surfaceId
        ) throws FallbackPresentationRuntime.DispatchException;
    }

    /**
     * Lets dispatch wrap any single RuntimePort call in the same exception handling.
     */
    public interface RuntimeCall {
        FallbackPresentationRuntime.EffectBatch call()
                throws FallbackPresentationRuntime.DispatchException;
    }

    /**
     * Default port: a stateless singleton that forwards each call unchanged to the static methods
     * of FallbackPresentationRuntime.
     */
    public static final class NativeRuntimePort implements RuntimePort {
        static final NativeRuntimePort INSTANCE = new NativeRuntimePort();

        private NativeRuntimePort() {}

        @Override
        public FallbackPresentationRuntime.EffectBatch start(
                int instanceId,
                int surfaceId,
                long startWallMs,
                byte[] specBytes
        ) throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.start(
                    instanceId,
                    surfaceId,
                    startWallMs,
                    specBytes
            );
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch watchdog(
                int instanceId,
                int surfaceId
        ) throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.watchdog(instanceId, surfaceId);
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch close(
                int instanceId,
                int surfaceId,
                int visibleElapsedMs
        ) throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.close(
                    instanceId,
                    surfaceId,
                    visibleElapsedMs
            );
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch rendererFailed(
                int instanceId,
                int surfaceId
        ) throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.rendererFailed(
                    instanceId,
                    surfaceId
            );
        }

        @Override
        public FallbackPresentationRuntime.EffectBatch destroy(
                int instanceId,
                int surfaceId
        ) throws FallbackPresentationRuntime.DispatchException {
            return FallbackPresentationRuntime.destroy(instanceId, surfaceId);
        }
    }

    private final int instanceId;
    private final int surfaceId;
    private final RuntimePort runtime;
    private final Renderer renderer;
    private final TerminalListener terminalListener;
    private final Clock clock;
    private final MainDispatcher mainDispatcher;
    private final Scheduler scheduler;

    /**
     * Volatile so that getState can read the latest value from any thread, while the posted tasks
     * do the writing.
     */
    private volatile State state = State.IDLE;
    /**
     * Set once by terminate and never cleared. Every entry point checks it, so nothing reaches the
     * runtime after the listener has been told.
     */
    private boolean terminalDelivered;
    private boolean rendererDestroyed;
    /**
     * Guards releaseRustSession so the native destroy event is sent at most once. terminate sets
     * it directly for DESTROYED.
     */
    private boolean rustSessionReleased;
    /**
     * Realtime clock reading taken when rendering begins; close uses it to work out how long the
     * ad was visible.
     */
    private long presentedAtElapsedMs;
    /**
     * Bumped on every arm and every cancel. A scheduled watchdog task carries the value it was
     * armed with and does nothing once the counter has moved on.
     */
    private long watchdogGeneration;
    private Cancellable watchdog;

    public FallbackPresentationController(
            int instanceId,
            int surfaceId,
            Renderer renderer,
            TerminalListener terminalListener,
            Clock clock,
            MainDispatcher mainDispatcher,
            Scheduler scheduler
    ) {
        this(
                instanceId,
                surfaceId,
                NativeRuntimePort.INSTANCE,
                renderer,
                terminalListener,
                clock,
                mainDispatcher,
                scheduler
        );
    }

    /**
     * Rejects non-positive ids and every null dependency up front, so later code never checks
     * them.
     */
    public FallbackPresentationController(
            int instanceId,
            int surfaceId,
            RuntimePort runtime,
            Renderer renderer,
            TerminalListener terminalListener,
            Clock clock,
            MainDispatcher mainDispatcher,
            Scheduler scheduler
    ) {
        if (
                instanceId <= 0
                        || surfaceId <= 0
                        || runtime == null
                        || renderer == null
                        || terminalListener == null
                        || clock == null
                        || mainDispatcher == null
                        || scheduler == null
        ) {
            throw new IllegalArgumentException("invalid fallback dependencies");
        }
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.runtime = runtime;
        this.renderer = renderer;
        this.terminalListener = terminalListener;
        this.clock = clock;
        this.mainDispatcher = mainDispatcher;
        this.scheduler = scheduler;
    }

    public State getState() {
        return state;
    }

    /**
     * The spec is copied before posting, so a caller that reuses its array afterwards cannot
     * change what is sent. Only the first start task to run has any effect, because every outcome
     * leaves the state non-IDLE or terminal. A batch that is not a valid start batch, or a
     * DispatchException, ends the session with RENDERER_FAILED.
     */
    public void start(byte[] specBytes) {
        final byte[] specSnapshot = specBytes == null ? null : specBytes.clone();
        postToMain(() -> {
            if (state != State.IDLE || terminalDelivered) return;
            try {
                FallbackPresentationRuntime.EffectBatch batch = runtime.start(
                        instanceId,
                        surfaceId,
                        clock.currentTimeMillis(),
                        specSnapshot
                );
                // Checked here as well because a custom RuntimePort need not validate its batches
                // the way the native one does.
                if (!FallbackPresentationRuntime.validStartBatch(batch)) {
                    failOpen(TerminalReason.RENDERER_FAILED);
                    return;
                }
                apply(batch);
            } catch (FallbackPresentationRuntime.DispatchException ignored) {
                failOpen(TerminalReason.RENDERER_FAILED);
            }
        });
    }

    /**
     * Reports visible time measured from presentedAtElapsedMs: rendering at 1000 and closing at
     * 4500 sends 3500. A clock reading below the start gives 0, and values above Integer.MAX_VALUE
     * are clamped. The call is ignored unless the state is PRESENTING and not yet terminal. The
     * renderer's onClose also arrives here.
     */
    public void close() {
        postToMain(() -> {
            if (state != State.PRESENTING || terminalDelivered) return;
            long ranElapsedMs = clock.elapsedRealtimeMillis();
            long visibleMs = ranElapsedMs >= presentedAtElapsedMs
                    ? ranElapsedMs - presentedAtElapsedMs
                    : 0L;
            final int visibleElapsedMs = visibleMs > Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) visibleMs;
            dispatch(() -> runtime.close(instanceId, surfaceId, visibleElapsedMs));
        });
    }

    /**
     * Handles three cases. After termination it only makes sure the native session and the
     * renderer are released; both are guarded, so repeats are harmless. While the state is still
     * IDLE it terminates with DESTROYED without calling the runtime. Otherwise it sends the
     * destroy event and applies whatever batch comes back.
     */
    public void destroy() {
        postToMain(() -> {
            if (terminalDelivered) {
                releaseRustSession();
                destroyRenderer();
                return;
            }
            if (state == State.IDLE) {
                failOpen(TerminalReason.DESTROYED);
                return;
            }
            dispatch(() -> runtime.destroy(instanceId, surfaceId));
        });
    }

    public void pause() {
        // Intentionally a no-op.
    }

    public void resume() {
        // Intentionally a no-op.
    }

    /**
     * Runs on the main dispatcher when the scheduled delay fires. A generation mismatch means the
     * watchdog was re-armed or cancelled since, so the stale firing is dropped.
     */
    private void watchdog(final long generation) {
        if (generation != watchdogGeneration || terminalDelivered) return;
        dispatch(() -> runtime.watchdog(instanceId, surfaceId));
    }

    /**
     * The timestamp is taken before calling the renderer, so close measures from the start of
     * rendering. The listener routes onClose to the public close and onFailed to rendererFailed,
     * and a synchronous throw from render is handled like onFailed. Both routes go through tasks
     * posted to mainDispatcher.
     */
    private void render(int durationMs) {
        presentedAtElapsedMs = clock.elapsedRealtimeMillis();
        try {
            renderer.render(durationMs, new RenderListener() {
                @Override
                public void onClose() {
                    FallbackPresentationController.this.close();
                }

                @Override
                public void onFailed() {
                    rendererFailed();
                }
            });
        } catch (RuntimeException ignored) {
            rendererFailed();
        }
    }

    /**
     * cancelWatchdog bumps the generation once and the pre-increment bumps it again. Starting from
     * 4, the new timer carries 6, and any earlier timer holding 4 or 5 is ignored. The timer only
     * posts back to main. A scheduler that throws or returns null is treated as a renderer
     * failure.
     */
    private void armWatchdog(int delayMs) {
        cancelWatchdog();
        final long generation = ++watchdogGeneration;
        try {
            Cancellable handle = scheduler.schedule(
                    () -> postToMain(() -> watchdog(generation)),
                    delayMs
            );
            if (handle == null) {
                throw new IllegalStateException("fallback scheduler returned null");
            }
            watchdog = handle;
        } catch (RuntimeException ignored) {
            rendererFailed();
        }
    }

    /**
     * The generation is bumped first, so watchdog still ignores a timer that fires despite cancel
     * or whose cancel throws.
     */
    private void cancelWatchdog() {
        watchdogGeneration += 1L;
        Cancellable current = watchdog;
        watchdog = null;
        if (current != null) {
            try {
                current.cancel();
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * terminalDelivered is set before any side effect, so a re-entrant call from the renderer or
     * the listener returns at once. Cleanup runs in a fixed order: stop the watchdog, destroy the
     * renderer, release the native session, then notify. Listener exceptions are swallowed so that
     * termination always completes.
     */
    private void terminate(TerminalReason reason) {
        if (terminalDelivered) return;
        terminalDelivered = true;
        state = State.TERMINAL;
        cancelWatchdog();
        destroyRenderer();
        if (reason == TerminalReason.DESTROYED) {
            // A destroyed session needs no further Rust destroy call.
            rustSessionReleased = true;
        } else {
            releaseRustSession();
        }
        try {
            terminalListener.onTerminal(new TerminalResult(reason));
        } catch (RuntimeException ignored) {}
    }

    /**
     * The batch state is adopted before any effect runs, so tasks posted by the effects check
     * against the new state. Effects run in batch order. An unknown state or opcode terminates
     * with RENDERER_FAILED, and the loop stops as soon as a terminate has been delivered.
     */
    private void apply(FallbackPresentationRuntime.EffectBatch batch) {
        State decoded = State.fromRust(batch.state);
        if (decoded == null) {
            failOpen(TerminalReason.RENDERER_FAILED);
            return;
        }
        state = decoded;
        for (FallbackPresentationRuntime.Effect effect : batch.effects) {
            if (effect.opcode == FallbackPresentationRuntime.EFFECT_ARM_WATCHDOG) {
                armWatchdog(effect.value);
            } else if (effect.opcode == FallbackPresentationRuntime.EFFECT_RENDER_BUILTIN) {
                render(effect.value);
            } else if (effect.opcode == FallbackPresentationRuntime.EFFECT_TERMINATE) {
                terminate(TerminalReason.fromStableCode(effect.value));
            } else {
                failOpen(TerminalReason.RENDERER_FAILED);
                return;
            }
            if (terminalDelivered) return;
        }
    }

    private void failOpen(TerminalReason reason) {
        terminate(reason == null ? TerminalReason.RENDERER_FAILED : reason);
    }

    /**
     * Applies the batch from one runtime call; any DispatchException ends the session with
     * RENDERER_FAILED.
     */
    private void dispatch(RuntimeCall call) {
        try {
            apply(call.call());
        } catch (FallbackPresentationRuntime.DispatchException ignored) {
            failOpen(TerminalReason.RENDERER_FAILED);
        }
    }

    /**
     * Posts rather than dispatching inline. It reports a failure only while the state is
     * PRESENTING and not yet terminal, so repeated failures, or failures during teardown, send
     * nothing.
     */
    private void rendererFailed() {
        postToMain(() -> {
            if (state != State.PRESENTING || terminalDelivered) return;
            dispatch(() -> runtime.rendererFailed(instanceId, surfaceId));
        });
    }

    /**
     * Exceptions from post are swallowed, so a task that cannot be posted simply does not run.
     */
    private void postToMain(Runnable task) {
        try {
            mainDispatcher.post(task);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Guarded so the renderer is destroyed at most once, whether the call comes from terminate or
     * from a later destroy.
     */
    private void destroyRenderer() {
        if (rendererDestroyed) return;
        rendererDestroyed = true;
        try {
            renderer.destroy();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Sends the native destroy event at most once. Its batch and any DispatchException are
     * discarded, because every caller runs after terminalDelivered is set.
     */
    private void releaseRustSession() {
        if (rustSessionReleased) return;
        rustSessionReleased = true;
        try {
            runtime.destroy(instanceId, surfaceId);
        } catch (FallbackPresentationRuntime.DispatchException ignored) {}
    }
}
