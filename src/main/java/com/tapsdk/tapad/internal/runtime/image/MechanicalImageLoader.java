/*
 * Loads images from URIs or byte arrays into ImageViews or bitmap callbacks, decoding them on a
 * small background pool under byte, side and pixel limits. Requests with the same source key and
 * decode variant join one InFlight, and InFlights for the same network URI share one SourceFetch,
 * so a URL downloads once and is decoded once per variant. Usable results go into a byte-weighted
 * LRU cache keyed by source plus variant, and view deliveries run on the main thread only while
 * the view is still bound to that request. Cancellation flows downward: when the last Request
 * leaves an InFlight, the InFlight cancels its decode and detaches from its SourceFetch, which
 * stops the download once no variant remains. IN_FLIGHT_LOCK guards flights and their members,
 * SOURCE_IN_FLIGHT_LOCK guards fetches and is taken inside it, and TARGET_LOCK guards the view
 * maps.
 */
package com.tapsdk.tapad.internal.runtime.image;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.runtime.plugin.utils.BlurHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class MechanicalImageLoader {
    /**
     * Used as the log tag probed by trace and as the worker thread name; cleanup threads append
     * "Cleanup".
     */
    private static final String TAG = "DirichletImage";

    /**
     * Upper bound on encoded bytes for local files, in-memory byte sources and streamed downloads:
     * 20 MiB.
     */
    private static final int MAX_IMAGE_BYTES = 20 * 1024 * 1024;
    /**
     * A GIF above 8 MiB on the animation path fails with an IOException instead of falling back to
     * a still frame.
     */
    private static final int MAX_ANIMATED_IMAGE_BYTES = 8 * 1024 * 1024;
    /**
     * Explicit target sizes are clamped to this, and it is also the target used for an unset side,
     * so decoding samples down toward 2048 px.
     */
    private static final int MAX_DECODE_DIMENSION_PX = 2048;
    /**
     * Hard limits applied after sampling and to GIF frames: no side over 4096 px and at most 2048
     * × 2048 = 4,194,304 pixels, 16 MiB at 4 bytes per pixel.
     */
    private static final int HARD_MAX_DECODE_DIMENSION_PX = 4096;
    private static final long MAX_DECODE_PIXELS = 2048L * 2048L;
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 12_000;
    private static final int BLOCKING_TIMEOUT_MS = 30_000;
    /**
     * Redirect hops followed by readNetwork; with 5 the loop issues at most six requests.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Caps URI length for sources and for redirect Location headers before they are parsed.
     */
    private static final int MAX_SOURCE_CHARS = 8_192;
    /**
     * Caps both the requests joined to one InFlight and the InFlights (decode variants) sharing
     * one SourceFetch.
     */
    private static final int MAX_TARGETS_PER_REQUEST = 64;

    /**
     * Called at most once per request, on the main thread for view loads and the public loadBitmap
     * calls. bitmap is null on failure, and also for an animated GIF bound to a view, where error
     * is null as well.
     */
    public interface BitmapCallback {
        void onResult(Request request, Bitmap bitmap, Exception error);
    }

    /**
     * Implemented by InFlight and SourceFetch so the decode and network helpers can poll for
     * cancellation and register the live connection, letting a cancel from another thread
     * disconnect it mid-read.
     */
    public interface DecodeControl {
        boolean isCancelled();

        void installConnection(HttpURLConnection connection) throws IOException;

        void clearConnection(HttpURLConnection connection);
    }

    /**
     * Immutable decode parameters; a zero target side means the size is derived from the view or
     * defaults to 2048.
     */
    public static final class Options {
        private final int targetWidth;
        private final int targetHeight;
        private final int cornerRadiusPx;
        private final int blurRadius;
        private final int blurSampling;
        private final int placeholderResId;
        private final int errorResId;

        /**
         * Normalises builder input: targetSize(5000, -3) becomes 2048×0, blur radius is held to
         * 0..25, sampling to at least 1, and a negative corner radius becomes 0.
         */
        private Options(Builder builder) {
            targetWidth = clampDimension(builder.targetWidth);
            targetHeight = clampDimension(builder.targetHeight);
            cornerRadiusPx = Math.max(0, builder.cornerRadiusPx);
            blurRadius = Math.max(0, Math.min(25, builder.blurRadius));
            blurSampling = Math.max(1, builder.blurSampling);
            placeholderResId = builder.placeholderResId;
            errorResId = builder.errorResId;
        }

        public static Options defaults() {
            return builder().build();
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Identity of the decoded variant, e.g. "300x200:r8:b0x1". Placeholder and error resources
         * are left out because they don't change the pixels, so requests differing only there
         * share one decode and one cache entry.
         */
        private String decodeKey() {
            return targetWidth + "x" + targetHeight + ":r" + cornerRadiusPx
                    + ":b" + blurRadius + "x" + blurSampling;
        }

        /**
         * Animated GIFs are drawn as a Movie and never go through transform, so any corner radius
         * or blur forces the still-bitmap path.
         */
        private boolean supportsAnimation() {
            return cornerRadiusPx == 0 && blurRadius == 0;
        }

        public static final class Builder {
            private int targetWidth;
            private int targetHeight;
            private int cornerRadiusPx;
            private int blurRadius;
            /**
             * Starts at 1, so blur() alone is needed to downscale before blurring.
             */
            private int blurSampling = 1;
            private int placeholderResId;
            private int errorResId;

            public Builder targetSize(int width, int height) {
                targetWidth = width;
                targetHeight = height;
                return this;
            }

            public Builder cornerRadiusPx(int radius) {
                cornerRadiusPx = radius;
                return this;
            }

            public Builder blur(int radius, int sampling) {
                blurRadius = radius;
                blurSampling = sampling;
                return this;
            }

            public Builder placeholderResId(int resId) {
                placeholderResId = resId;
                return this;
            }

            public Builder errorResId(int resId) {
                errorResId = resId;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    /**
     * Result of a decode, holding either a bitmap or a Movie with the GIF bytes it was parsed
     * from. One instance is shared by the memory cache and every request of a flight.
     */
    public static final class Decoded {
        final Bitmap bitmap;
        final Movie movie;
        final byte[] animatedBytes;
        /**
         * Fixed at construction, so an entry's LruCache weight never changes while cached, even if
         * its bitmap is recycled later.
         */
        private final int sizeBytes;

        private Decoded(Bitmap bitmap, Movie movie, byte[] animatedBytes) {
            this.bitmap = bitmap;
            this.movie = movie;
            this.animatedBytes = animatedBytes;
            this.sizeBytes = measureBytes();
        }

        public static Decoded bitmap(Bitmap bitmap) {
            return new Decoded(bitmap, null, null);
        }

        public static Decoded movie(Movie movie, byte[] animatedBytes) {
            return new Decoded(null, movie, animatedBytes);
        }

        public int byteCount() {
            return sizeBytes;
        }

        /**
         * Bitmap size comes from getByteCount. For a Movie it takes the larger of twice the
         * encoded bytes and one ARGB frame plus the bytes: a 100,000-byte 200×100 GIF gives
         * max(200,000, 80,000 + 100,000) = 200,000. The result is capped at Integer.MAX_VALUE.
         */
        private int measureBytes() {
            if (bitmap != null && !bitmap.isRecycled()) {
                try {
                    return Math.max(0, bitmap.getByteCount());
                } catch (RuntimeException ignored) {
                    return 0;
                }
            }
            if (animatedBytes == null) {
                return 0;
            }
            long movieBytes = 0L;
            if (movie != null) {
                try {
                    movieBytes = (long) movie.width() * movie.height() * 4L;
                } catch (RuntimeException ignored) {
                    movieBytes = 0L;
                }
            }
            long approximate = Math.max((long) animatedBytes.length * 2L, movieBytes + animatedBytes.length);
            return (int) Math.min(Integer.MAX_VALUE, approximate);
        }

        /**
         * A recycled bitmap, or a Movie without bytes, counts as unusable; cached() evicts such
         * entries instead of returning them.
         */
        public boolean isUsable() {
            if (bitmap != null && !bitmap.isRecycled()) {
                return true;
            }
            return movie != null && animatedBytes != null && animatedBytes.length > 0;
        }
    }

    /**
     * Describes where image bytes come from. key is the identity used for request coalescing and
     * as the prefix of memory-cache keys.
     */
    public static final class Source {
        final String uri;
        final byte[] bytes;
        final String key;
        final String traceId;

        /**
         * The "uri:" prefix is rebuilt by dropDecoded and debugSourceId, so all three formats must
         * stay in step.
         */
        public static Source uri(String uri) {
            return new Source(uri, null, "uri:" + (uri == null ? "" : uri));
        }

        /**
         * Each call takes a fresh sequence number into its key, so byte sources without a caller
         * key never share a decode or hit the cache across calls.
         */
        public static Source bytes(byte[] bytes) {
            int length = bytes == null ? 0 : bytes.length;
            return new Source(null, bytes, "bytes:" + length + ":" + SOURCE_SEQUENCE.incrementAndGet());
        }

        /**
         * The key combines caller key, length and a 128-bit content hash, so reusing a stable key
         * with different bytes gives a new entry instead of a stale hit. Each call costs one
         * SHA-256 pass over the bytes.
         */
        public static Source bytes(String stableKey, byte[] bytes) {
            String stable = stableKey == null ? "" : stableKey;
            int length = bytes == null ? 0 : bytes.length;
            String contentHash = contentFingerprint(bytes);
            return new Source(null, bytes, "bytes-key:" + stable + ":" + length + ":" + contentHash);
        }

        private Source(String uri, byte[] bytes, String key) {
            this.uri = uri;
            this.bytes = bytes;
            this.key = key;
            // Short digest of the key, so traces carry a fingerprint rather than the URI or the
            // content.
            this.traceId = textFingerprint(key);
        }

        public String key() {
            return key;
        }

        /**
         * Only http and https count. An overlong URI returns false and is then rejected by
         * localFile during decode instead of being fetched.
         */
        public boolean isNetworkUri() {
            if (uri == null || uri.isEmpty() || uri.length() > MAX_SOURCE_CHARS) {
                return false;
            }
            String scheme = Uri.parse(uri).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        }

        /**
         * Returns null for byte sources and non-file schemes so decode reads bytes instead. File
         * URIs are resolved through RustResolvedAsset.
         */
        public File localFile() throws IOException {
            if (uri == null) {
                return null;
            }
            if (uri.length() > MAX_SOURCE_CHARS) {
                throw new IOException("image URI too long");
            }
            String scheme = Uri.parse(uri).getScheme();
            if (!"file".equalsIgnoreCase(scheme)) {
                return null;
            }
            return RustResolvedAsset.requireLocalFile(uri);
        }
    }

    /**
     * One caller's interest in a source. Many Requests can share one InFlight, and each is
     * delivered to or cancelled on its own.
     */
    public static final class Request {
        private final Context context;
        /**
         * Held weakly so a pending load does not keep a discarded view alive; null for bitmap-only
         * loads.
         */
        private final WeakReference<ImageView> target;
        private final Options options;
        private final BitmapCallback callback;
        private final boolean callbackOnMain;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final long requestId = REQUEST_SEQUENCE.incrementAndGet();
        private final long createdAtMs = SystemClock.elapsedRealtime();
        /**
         * Set on delivery, on cancel, or when posting the delivery fails. The compareAndSet in
         * deliver makes delivery happen at most once.
         */
        private final AtomicBoolean complete = new AtomicBoolean(false);
        private final AtomicBoolean firstDrawLogged = new AtomicBoolean(false);
        /**
         * Back-pointer to the joined flight. InFlight sets and clears it under IN_FLIGHT_LOCK, and
         * cancel reads it without the lock.
         */
        private volatile InFlight inFlight;
        private volatile String sourceTraceId = "unknown";
        private volatile String variantTrace = "unknown";
        /**
         * Stays -1 until delivery; onImageDrawn uses it to skip draws that come before the result.
         */
        private volatile long deliveredAtMs = -1L;

        private Request(Context context, ImageView imageView, Options options,
                        BitmapCallback callback, boolean callbackOnMain) {
            // Keeping the application context avoids retaining the view's Activity through a
            // cached request.
            this.context = context.getApplicationContext();
            target = imageView == null ? null : new WeakReference<>(imageView);
            this.options = options;
            this.callback = callback;
            this.callbackOnMain = callbackOnMain;
            ensureMemoryCallback(this.context);
        }

        private void start(Source source, boolean allowAnimatedGif) {
            if (isCancelled()) {
                return;
            }
            Options resolvedOptions = resolvedOptions();
            boolean useAnimation = allowAnimatedGif && resolvedOptions.supportsAnimation();
            sourceTraceId = source.traceId;
            variantTrace = resolvedOptions.decodeKey() + ":a" + (useAnimation ? '1' : '0');
            String flightKey = source.key + '|' + resolvedOptions.decodeKey()
                    + ":a" + (useAnimation ? '1' : '0');
            trace("request", sourceTraceId, requestId,
                    "variant=" + variantTrace + ' ' + executorState());

            Decoded cached = cached(flightKey);
            if (cached != null) {
                trace("memory_hit", sourceTraceId, requestId, "variant=" + variantTrace);
                deliver(cached, null);
                return;
            }

            Decoded raced;
            InFlight flight;
            boolean submitFlight;
            // The cache is checked again under the lock because InFlight.finish caches and
            // unregisters under this same lock. A request arriving between the first check and
            // here would otherwise start a second decode of a result already cached.
            synchronized (IN_FLIGHT_LOCK) {
                raced = cached(flightKey);
                if (raced != null) {
                    flight = null;
                    submitFlight = false;
                } else {
                    flight = IN_FLIGHT.get(flightKey);
                    submitFlight = flight == null;
                    if (submitFlight) {
                        flight = new InFlight(flightKey, context, source,
                                resolvedOptions, useAnimation);
                        IN_FLIGHT.put(flightKey, flight);
                    }
                    // add refuses a cancelled request or a flight already holding 64. A flight
                    // created just now is unregistered again so it does not linger empty in
                    // IN_FLIGHT.
                    if (!flight.add(this)) {
                        if (submitFlight && IN_FLIGHT.get(flightKey) == flight) {
                            IN_FLIGHT.remove(flightKey);
                        }
                        flight = null;
                    }
                }
            }
            if (raced != null) {
                trace("memory_hit", sourceTraceId, requestId,
                        "variant=" + variantTrace + " raced=1");
                deliver(raced, null);
                return;
            }
            // Also reached when this request was cancelled meanwhile; deliver then returns without
            // a callback because it checks isCancelled first.
            if (flight == null) {
                deliver(null, new IOException("too many image targets for one resource"));
                return;
            }

            // start runs outside the lock because it may take the fetch registry lock and submit
            // work to the pool.
            if (submitFlight) {
                trace("variant_queue", sourceTraceId, requestId,
                        "variant=" + variantTrace + ' ' + executorState());
                flight.start();
            } else {
                trace("variant_join", sourceTraceId, requestId, "variant=" + variantTrace);
            }
        }

        /**
         * Explicit sizes win. Otherwise each missing side is filled from the laid-out size, then
         * the measured size, then positive layout params, then the screen. Example: an unlaid view
         * with width MATCH_PARENT (-1) and height 200 px gives screen width × 200, later clamped
         * to 2048.
         */
        private Options resolvedOptions() {
            if (options.targetWidth > 0 || options.targetHeight > 0
                    || target == null) {
                return options;
            }
            ImageView view = target.get();
            if (view == null) {
                return options;
            }
            int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
            int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                if (width <= 0 && params.width > 0) {
                    width = params.width;
                }
                if (height <= 0 && params.height > 0) {
                    height = params.height;
                }
            }
            if (width <= 0 || height <= 0) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                if (width <= 0) {
                    width = metrics.widthPixels;
                }
                if (height <= 0) {
                    height = metrics.heightPixels;
                }
            }
            // Rebuilding through the builder reapplies clampDimension. The derived size becomes
            // part of the variant key, so views of different sizes decode separately.
            return Options.builder()
                    .targetSize(width, height)
                    .cornerRadiusPx(options.cornerRadiusPx)
                    .blur(options.blurRadius, options.blurSampling)
                    .placeholderResId(options.placeholderResId)
                    .errorResId(options.errorResId)
                    .build();
        }

        /**
         * Binds the result to the view if the view is still bound to this request, then invokes
         * the callback and records the delivery time. Runs on the main thread through MAIN when
         * callbackOnMain is set, otherwise inline on the calling thread, which may be a worker.
         */
        private void deliver(Decoded decoded, Exception error) {
            Runnable delivery = () -> {
                if (isCancelled() || !complete.compareAndSet(false, true)) {
                    return;
                }
                Bitmap bitmap = decoded == null ? null : decoded.bitmap;
                ImageView imageView = target == null ? null : target.get();
                Exception deliveredError = error;
                if (imageView != null) {
                    // The view was rebound to a newer request, so this result is dropped without a
                    // callback.
                    if (currentRequest(imageView) != this) {
                        return;
                    }
                    try {
                        // Each delivery wraps the shared Decoded in its own drawable and starts
                        // it; a Movie takes priority over a bitmap.
                        if (decoded != null && decoded.movie != null) {
                            MovieDrawable drawable = new MovieDrawable(decoded);
                            imageView.setImageDrawable(drawable);
                            drawable.start();
                        } else if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            // A null result or an error shows the error resource, or nothing when
                            // that id is 0.
                            applyResourceOrClear(imageView, options.errorResId);
                        }
                    } catch (Throwable bindFailure) {
                        deliveredError = asException(bindFailure);
                        applyResourceOrClear(imageView, options.errorResId);
                    }
                } else if (target != null) {
                    return;
                }
                if (callback != null) {
                    try {
                        callback.onResult(this, bitmap, deliveredError);
                    } catch (Throwable ignored) {
                    }
                }
                deliveredAtMs = SystemClock.elapsedRealtime();
                trace("deliver", sourceTraceId, requestId,
                        "variant=" + variantTrace
                                + " success=" + (decoded != null && deliveredError == null ? 1 : 0)
                                + " error=" + failureCode(deliveredError)
                                + " total_ms=" + elapsedSince(createdAtMs));
            };
            // If the main looper refuses the post, the request is marked complete so it does not
            // look pending, and its callback never runs.
            if (callbackOnMain) {
                try {
                    if (!MAIN.post(delivery)) {
                        complete.set(true);
                    }
                } catch (RuntimeException reject) {
                    complete.set(true);
                }
            } else {
                delivery.run();
            }
        }

        /**
         * Only the first call acts. Leaving the flight cancels the shared decode only when no
         * other request remains in it.
         */
        public void cancel() {
            if (cancelled.compareAndSet(false, true)) {
                complete.set(true);
                trace("cancel", sourceTraceId, requestId,
                        "total_ms=" + elapsedSince(createdAtMs));
                InFlight flight = inFlight;
                if (flight != null) {
                    flight.remove(this);
                }
            }
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        public boolean isComplete() {
            return complete.get();
        }
    }

    /**
     * One decode of one source-and-variant key, shared by up to 64 requests whose list is guarded
     * by IN_FLIGHT_LOCK. Network sources attach to a SourceFetch and decode the bytes it hands
     * over.
     */
    public static final class InFlight implements DecodeControl {
        final String key;
        final Context context;
        final Source source;
        final Options options;
        final boolean allowAnimated;
        final List<Request> requests = new ArrayList<>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final long createdAtMs = SystemClock.elapsedRealtime();
        volatile Future<?> future;
        volatile HttpURLConnection connection;
        volatile SourceFetch sourceFetch;
        /**
         * Cleared by dropDecoded and clearMemoryCache, so a decode finishing after an eviction
         * still delivers but does not refill the cache.
         */
        volatile boolean cacheable = true;
        volatile long decodeQueuedAtMs;
        volatile long decodeStartedAtMs;

        public InFlight(String key, Context context, Source source, Options options,
                        boolean allowAnimated) {
            this.key = key;
            this.context = context;
            this.source = source;
            this.options = options;
            this.allowAnimated = allowAnimated;
        }

        /**
         * Called by Request.start with IN_FLIGHT_LOCK held. Cancelled members are pruned first so
         * they do not count toward the cap.
         */
        public boolean add(Request request) {
            if (request.isCancelled()) {
                return false;
            }
            for (int index = requests.size() - 1; index >= 0; index--) {
                if (requests.get(index).isCancelled()) {
                    requests.remove(index);
                }
            }
            if (requests.size() >= MAX_TARGETS_PER_REQUEST) {
                return false;
            }
            requests.add(request);
            request.inFlight = this;
            // cancel reads inFlight without the lock. If it ran before inFlight was set it could
            // not leave the flight, so this check removes the request itself.
            if (request.isCancelled()) {
                requests.remove(request);
                request.inFlight = null;
                return false;
            }
            return true;
        }

        /**
         * Only the last member leaving unregisters the flight and cancels its work; through
         * cancelWork this takes SOURCE_IN_FLIGHT_LOCK inside IN_FLIGHT_LOCK.
         */
        public void remove(Request request) {
            synchronized (IN_FLIGHT_LOCK) {
                requests.remove(request);
                request.inFlight = null;
                if (!requests.isEmpty()) {
                    return;
                }
                if (IN_FLIGHT.get(key) == this) {
                    IN_FLIGHT.remove(key);
                }
                cancelWork();
            }
        }

        /**
         * Acts once. Detaching from the fetch stops the download only if no other variant still
         * consumes it; then any installed connection is closed and the worker interrupted.
         */
        public void cancelWork() {
            if (cancelled.compareAndSet(false, true)) {
                SourceFetch fetch = sourceFetch;
                sourceFetch = null;
                if (fetch != null) {
                    fetch.remove(this);
                }
                HttpURLConnection activeConnection = connection;
                if (activeConnection != null) {
                    activeConnection.disconnect();
                }
                Future<?> active = future;
                if (active != null) {
                    active.cancel(true);
                }
            }
        }

        /**
         * Network URIs go through a shared SourceFetch so several variants of one URL download
         * once; other sources decode directly.
         */
        public void start() {
            if (source.isNetworkUri()) {
                SourceFetch.attach(this);
                return;
            }
            submitDecode(null);
        }

        /**
         * A null prefetchedBytes lets decode read the source itself. Every path ends in finish,
         * including decode errors, OutOfMemoryError and a full queue.
         */
        private void submitDecode(byte[] prefetchedBytes) {
            decodeQueuedAtMs = SystemClock.elapsedRealtime();
            trace("decode_queue", source.traceId, 0L,
                    "variant=" + options.decodeKey()
                            + " prefetched=" + (prefetchedBytes == null ? 0 : 1)
                            + ' ' + executorState());
            try {
                future = WORKERS.submit(() -> {
                    decodeStartedAtMs = SystemClock.elapsedRealtime();
                    trace("decode_start", source.traceId, 0L,
                            "variant=" + options.decodeKey()
                                    + " queue_ms=" + elapsedSince(decodeQueuedAtMs));
                    Decoded decoded = null;
                    Exception error = null;
                    try {
                        decoded = decode(context, source, options,
                                allowAnimated, this, prefetchedBytes);
                    } catch (OutOfMemoryError outOfMemory) {
                        // Dropping cached images after an OOM frees memory for other work;
                        // requesters receive the failure as an IOException.
                        clearMemoryCache();
                        error = new IOException("image decode exceeded memory budget",
                                outOfMemory);
                    } catch (Exception decodeError) {
                        error = decodeError;
                    } catch (Throwable fatalError) {
                        error = asException(fatalError);
                    }
                    finish(decoded, error);
                });
                // If cancelWork ran before future was assigned it saw null, so the task just
                // submitted is cancelled here.
                if (isCancelled()) {
                    future.cancel(true);
                }
            } catch (RejectedExecutionException reject) {
                // WORKERS holds 32 queued tasks; when the queue is full and all workers are busy,
                // the flight fails on the calling thread.
                finish(null, new IOException("image decode queue is full", reject));
            }
        }

        /**
         * Takes the members and unregisters under the lock, and caches a usable result only if
         * someone still wanted it and the key was not dropped. It then delivers outside the lock
         * so callbacks and main-thread posts do not hold it. After cancellation the list is empty
         * and nothing is delivered.
         */
        public void finish(Decoded decoded, Exception error) {
            SourceFetch fetch = sourceFetch;
            sourceFetch = null;
            ArrayList<Request> delivered;
            synchronized (IN_FLIGHT_LOCK) {
                if (IN_FLIGHT.get(key) == this) {
                    IN_FLIGHT.remove(key);
                }
                delivered = new ArrayList<>(requests);
                requests.clear();
                for (Request request : delivered) {
                    request.inFlight = null;
                }
                if (decoded != null && decoded.isUsable() && cacheable && !delivered.isEmpty()) {
                    try {
                        MEMORY_CACHE.put(key, decoded);
                    } catch (OutOfMemoryError ignored) {
                        clearMemoryCache();
                    }
                }
            }
            // The fetch has completed by now, so leaving it only drops this consumer, and the
            // bytes are released when the last variant leaves.
            if (fetch != null) {
                fetch.remove(this);
            }
            trace("decode_end", source.traceId, 0L,
                    "variant=" + options.decodeKey()
                            + " success=" + (decoded != null && error == null ? 1 : 0)
                            + " error=" + failureCode(error)
                            + " decode_ms=" + (decodeStartedAtMs > 0L
                            ? elapsedSince(decodeStartedAtMs) : -1L)
                            + " total_ms=" + elapsedSince(createdAtMs)
                            + " targets=" + delivered.size());
            for (Request request : delivered) {
                request.deliver(decoded, error);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * A connection installed after cancellation is closed at once and the read is aborted.
         */
        @Override
        public void installConnection(HttpURLConnection value) throws IOException {
            if (isCancelled()) {
                value.disconnect();
                throw new IOException("image request cancelled");
            }
            connection = value;
        }

        /**
         * The identity check stops a clear for an older hop from wiping a newer connection.
         */
        @Override
        public void clearConnection(HttpURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }

        /**
         * Ignored once this flight has detached from the fetch (cancelWork and finish reset
         * sourceFetch) or was cancelled. Otherwise a download failure fails the flight, and bytes
         * start its decode.
         */
        public void onSourceReady(SourceFetch fetch, byte[] encoded, Exception error) {
            if (sourceFetch != fetch || isCancelled()) {
                return;
            }
            if (error != null) {
                finish(null, error);
            } else {
                submitDecode(encoded);
            }
        }
    }

    /**
     * One download of a network URI, shared by up to 64 InFlights that decode it at different
     * variants. encoded, failure, complete and consumers are guarded by SOURCE_IN_FLIGHT_LOCK. A
     * finished fetch stays registered while it has consumers, so a variant attaching late gets the
     * stored bytes or failure without a new request.
     */
    public static final class SourceFetch implements DecodeControl {
        final String key;
        final String source;
        final List<InFlight> consumers = new ArrayList<>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final long createdAtMs = SystemClock.elapsedRealtime();
        volatile Future<?> future;
        volatile HttpURLConnection connection;
        volatile long networkStartedAtMs;
        byte[] encoded;
        Exception failure;
        boolean complete;

        public SourceFetch(String key, String source) {
            this.key = key;
            this.source = source;
        }

        /**
         * Registration happens under the lock and every follow-up outside it: rejecting an
         * over-full fetch, handing over a stored result, starting the download, or joining and
         * waiting.
         */
        public static void attach(InFlight flight) {
            SourceFetch fetch;
            boolean submitFetch;
            boolean ready;
            byte[] encoded;
            Exception failure;
            int consumerCount;
            synchronized (SOURCE_IN_FLIGHT_LOCK) {
                if (flight.isCancelled()) {
                    return;
                }
                fetch = SOURCE_IN_FLIGHT.get(flight.source.key());
                submitFetch = fetch == null;
                if (submitFetch) {
                    fetch = new SourceFetch(flight.source.key(), flight.source.uri);
                    SOURCE_IN_FLIGHT.put(fetch.key, fetch);
                }
                if (fetch.consumers.size() >= MAX_TARGETS_PER_REQUEST) {
                    fetch = null;
                    ready = false;
                    encoded = null;
                    failure = null;
                    consumerCount = 0;
                } else {
                    fetch.consumers.add(flight);
                    flight.sourceFetch = fetch;
                    ready = fetch.complete;
                    encoded = fetch.encoded;
                    failure = fetch.failure;
                    consumerCount = fetch.consumers.size();
                }
            }
            // If cancelWork ran before sourceFetch was set it could not detach, so the flight
            // detaches itself here.
            if (fetch != null && flight.isCancelled()) {
                fetch.remove(flight);
                return;
            }
            if (fetch == null) {
                flight.finish(null, new IOException("too many image variants for one source"));
                return;
            }
            if (ready) {
                trace("source_join", flight.source.traceId, 0L,
                        "variants=" + consumerCount + " ready=1");
                // The fetch already finished, so the result is handed over on this thread.
                flight.onSourceReady(fetch, encoded, failure);
                return;
            }
            if (submitFetch) {
                trace("source_queue", flight.source.traceId, 0L,
                        "variants=" + consumerCount + ' ' + executorState());
                fetch.start();
            } else {
                trace("source_join", flight.source.traceId, 0L,
                        "variants=" + consumerCount + " ready=0");
            }
        }

        /**
         * Uses the same submit-then-recheck pattern as submitDecode; a full queue fails every
         * consumer through finish.
         */
        public void start() {
            try {
                future = WORKERS.submit(() -> {
                    networkStartedAtMs = SystemClock.elapsedRealtime();
                    trace("network_start", debugSourceId(source), 0L,
                            "queue_ms=" + elapsedSince(createdAtMs));
                    byte[] bytes = null;
                    Exception error = null;
                    try {
                        bytes = readNetwork(source, this);
                    } catch (Exception networkError) {
                        error = networkError;
                    } catch (Throwable fatalError) {
                        error = asException(fatalError);
                    }
                    finish(bytes, error);
                });
                if (isCancelled()) {
                    future.cancel(true);
                }
            } catch (RejectedExecutionException reject) {
                finish(null, new IOException("image source queue is full", reject));
            }
        }

        /**
         * Stores the result for late joiners. With no consumers left, the fetch unregisters and
         * drops its bytes at once. Consumers are notified outside the lock and each decides
         * through onSourceReady whether it still cares.
         */
        public void finish(byte[] bytes, Exception error) {
            ArrayList<InFlight> snapshot;
            synchronized (SOURCE_IN_FLIGHT_LOCK) {
                complete = true;
                encoded = bytes;
                failure = error;
                snapshot = new ArrayList<>(consumers);
                if (snapshot.isEmpty()) {
                    if (SOURCE_IN_FLIGHT.get(key) == this) {
                        SOURCE_IN_FLIGHT.remove(key);
                    }
                    encoded = null;
                }
            }
            trace("network_end", debugSourceId(source), 0L,
                    "success=" + (bytes != null && error == null ? 1 : 0)
                            + " error=" + failureCode(error)
                            + " network_ms=" + (networkStartedAtMs > 0L
                            ? elapsedSince(networkStartedAtMs) : -1L)
                            + " total_ms=" + elapsedSince(createdAtMs)
                            + " bytes=" + (bytes == null ? 0 : bytes.length)
                            + " variants=" + snapshot.size());
            for (InFlight consumer : snapshot) {
                consumer.onSourceReady(this, bytes, error);
            }
        }

        /**
         * When the last consumer leaves an unfinished fetch, the fetch is cancelled once. The
         * connection is closed on CONNECTION_CLEANUP so a main-thread caller such as clear does
         * not run disconnect itself, and the worker is interrupted.
         */
        public void remove(InFlight flight) {
            boolean remove;
            boolean finished = false;
            synchronized (SOURCE_IN_FLIGHT_LOCK) {
                consumers.remove(flight);
                remove = consumers.isEmpty();
                if (remove) {
                    if (SOURCE_IN_FLIGHT.get(key) == this) {
                        SOURCE_IN_FLIGHT.remove(key);
                    }
                    encoded = null;
                    finished = complete;
                }
            }
            boolean shouldCancel = remove && !finished && cancelled.compareAndSet(false, true);
            if (shouldCancel) {
                HttpURLConnection activeConnection;
                Future<?> activeFuture;
                // Pairs with installConnection. cancelled is set before this block, so either the
                // worker's install sees the flag and closes its own connection, or this read sees
                // the installed one.
                synchronized (this) {
                    activeConnection = connection;
                    activeFuture = future;
                }
                if (activeConnection != null) {
                    disconnectConnection(activeConnection);
                }
                if (activeFuture != null) {
                    activeFuture.cancel(true);
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public void installConnection(HttpURLConnection value)
                throws IOException {
            synchronized (this) {
                if (!isCancelled()) {
                    connection = value;
                    return;
                }
            }
            try {
                value.disconnect();
            } catch (RuntimeException ignored) {
            }
            throw new IOException("image source request cancelled");
        }

        @Override
        public synchronized void clearConnection(HttpURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }
    }

    /**
     * Animates a GIF Movie by rescheduling itself every 16 ms while running. Each tick only
     * invalidates, and each draw picks the frame from elapsed time, so frames advance only as the
     * host redraws.
     */
    public static final class MovieDrawable extends Drawable implements
            Animatable, Runnable {
        private final Decoded decoded;
        private static final int FRAME_DELAY_MS = 16;
        private boolean running;
        private long startTimeMs;

        public MovieDrawable(Decoded decoded) {
            this.decoded = decoded;
        }

        /**
         * Frame time is elapsed time modulo duration, with 1000 ms when the GIF reports none:
         * 2,500 ms into a 1,000 ms loop shows the 500 ms frame. The Movie is stretched to the
         * bounds on each axis, so 100×50 in 300×300 scales by 3 and 6. Any draw failure stops the
         * animation.
         */
        @Override
        public void draw(Canvas canvas) {
            Movie movie = decoded.movie;
            if (movie == null) {
                return;
            }
            int saveCount = -1;
            try {
                long now = SystemClock.uptimeMillis();
                // A draw before start sets the time origin, so the first frame shown is at zero.
                if (startTimeMs == 0L) {
                    startTimeMs = now;
                }
                int duration = movie.duration() > 0 ? movie.duration() : 1000;
                int relativeTime = (int) ((now - startTimeMs) % duration);
                movie.setTime(relativeTime);
                Rect bounds = getBounds();
                int movieWidth = Math.max(1, movie.width());
                int movieHeight = Math.max(1, movie.height());
                saveCount = canvas.save();
                canvas.translate(bounds.left, bounds.top);
                canvas.scale(bounds.width() / (float) movieWidth,
                        bounds.height() / (float) movieHeight);
                movie.draw(canvas, 0f, 0f);
                if (running) {
                    scheduleSelf(this, now + FRAME_DELAY_MS);
                }
            } catch (RuntimeException | OutOfMemoryError drawError) {
                stop();
            } finally {
                if (saveCount >= 0) {
                    try {
                        canvas.restoreToCount(saveCount);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }

        /**
         * Alpha and colour filters are ignored; getOpacity reports translucent because GIF frames
         * may contain transparency.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            try {
                return decoded.movie == null ? -1 : decoded.movie.width();
            } catch (RuntimeException ignored) {
                return -1;
            }
        }

        @Override
        public int getIntrinsicHeight() {
            try {
                return decoded.movie == null ? -1 : decoded.movie.height();
            } catch (RuntimeException ignored) {
                return -1;
            }
        }

        /**
         * Restarts the timeline from zero; if scheduling fails the drawable stays stopped.
         */
        @Override
        public void start() {
            if (running) {
                return;
            }
            running = true;
            startTimeMs = SystemClock.uptimeMillis();
            try {
                scheduleSelf(this, startTimeMs + FRAME_DELAY_MS);
            } catch (RuntimeException ignored) {
                running = false;
            }
        }

        @Override
        public void stop() {
            running = false;
            try {
                unscheduleSelf(this);
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        /**
         * Invoked by the drawable's scheduler; it only triggers a redraw, and draw schedules the
         * next tick.
         */
        @Override
        public void run() {
            if (!running) {
                return;
            }
            try {
                invalidateSelf();
            } catch (RuntimeException ignored) {
                running = false;
            }
        }
    }

    private static final long MAX_HEAP_BYTES = Runtime.getRuntime().maxMemory();
    /**
     * A heap under 192 MiB gets one worker, under 384 MiB two, otherwise three.
     */
    private static final int WORKER_COUNT = MAX_HEAP_BYTES < 192L * 1024L * 1024L
            ? 1 : (MAX_HEAP_BYTES < 384L * 1024L * 1024L ? 2 : 3);
    /**
     * Fixed-size pool shared by decodes and downloads, with 32 queue slots; submissions beyond
     * that while all workers are busy are rejected. Threads run as daemons at background priority.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            WORKER_COUNT, WORKER_COUNT, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(() -> {
                    try {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (RuntimeException ignored) {
                    }
                    runnable.run();
                }, TAG);
                thread.setDaemon(true);
                return thread;
            });
    static {
        // Lets idle workers exit after 30 s, so the pool holds no threads while no images load.
        WORKERS.allowCoreThreadTimeOut(true);
    }

    /**
     * One sixteenth of the heap, held between 2 and 12 MiB: a 256 MiB heap gives 12 MiB, a 24 MiB
     * heap 2 MiB.
     */
    private static final int MEMORY_CACHE_BYTES = (int) Math.max(
            2L * 1024L * 1024L,
            Math.min(12L * 1024L * 1024L, MAX_HEAP_BYTES / 16L));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object TARGET_LOCK = new Object();
    private static final Object IN_FLIGHT_LOCK = new Object();
    private static final Object SOURCE_IN_FLIGHT_LOCK = new Object();
    private static final AtomicBoolean MEMORY_CALLBACK_REGISTERED = new AtomicBoolean(false);
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    private static final AtomicLong SOURCE_SEQUENCE = new AtomicLong();
    /**
     * Maps each view to the request bound to it, with weak keys so views can be collected. Guarded
     * by TARGET_LOCK, as is LIFECYCLE_TARGETS, which marks views that already have a detach
     * listener.
     */
    private static final WeakHashMap<ImageView, Request> TARGET_REQUESTS = new WeakHashMap<>();
    private static final WeakHashMap<ImageView, Boolean> LIFECYCLE_TARGETS = new WeakHashMap<>();
    /**
     * Live decodes keyed by source plus variant, and live downloads keyed by source key; guarded
     * by IN_FLIGHT_LOCK and SOURCE_IN_FLIGHT_LOCK respectively.
     */
    private static final Map<String, InFlight> IN_FLIGHT = new HashMap<>();
    private static final Map<String, SourceFetch> SOURCE_IN_FLIGHT = new HashMap<>();
    /**
     * With no queue and zero core threads, each disconnect gets an idle or new thread up to
     * WORKER_COUNT; beyond that execute rejects and disconnectConnection drops the task.
     */
    private static final ThreadPoolExecutor CONNECTION_CLEANUP = new ThreadPoolExecutor(
            0, WORKER_COUNT, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                Thread thread = new Thread(() -> {
                    try {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (RuntimeException ignored) {
                    }
                    runnable.run();
                }, TAG + "Cleanup");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Weighted in bytes through Decoded.byteCount. Keys are flight keys, so each variant of a
     * source is cached separately.
     */
    private static final LruCache<String, Decoded> MEMORY_CACHE =
            new LruCache<String, Decoded>(MEMORY_CACHE_BYTES) {
                @Override
                public int sizeOf(String key, Decoded value) {
                    return value == null ? 0 : value.byteCount();
                }
            };

    private MechanicalImageLoader() {
    }

    /**
     * The public URI and byte overloads all build a Source and funnel into the private load or
     * loadBitmap.
     */
    public static Request load(ImageView imageView, String uri, Options options) {
        return load(imageView, Source.uri(uri), options, null);
    }

    public static Request load(ImageView imageView, String uri, Options options,
                               BitmapCallback callback) {
        return load(imageView, Source.uri(uri), options, callback);
    }

    /**
     * Unbinds and cancels the view's request, stops any animation and empties the view; runs
     * inline on the main thread, otherwise it is posted there.
     */
    public static void clear(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Runnable clear = () -> {
            Request request = unbindRequest(imageView);
            if (request != null) {
                request.cancel();
            }
            try {
                Drawable previous = imageView.getDrawable();
                stopDrawable(previous);
                imageView.setImageDrawable(null);
            } catch (Throwable ignored) {
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clear.run();
        } else {
            MAIN.post(clear);
        }
    }

    public static Request loadBitmap(Context context, String uri, Options options,
                                     BitmapCallback callback) {
        return loadBitmap(context, Source.uri(uri), options, callback, true);
    }

    public static Request load(ImageView imageView, String sourceKey, byte[] bytes,
                               Options options) {
        return load(imageView, Source.bytes(sourceKey, bytes), options, null);
    }

    public static Request load(ImageView imageView, String sourceKey, byte[] bytes,
                               Options options, BitmapCallback callback) {
        return load(imageView, Source.bytes(sourceKey, bytes), options, callback);
    }

    public static Request loadBitmap(Context context, String sourceKey, byte[] bytes,
                                     Options options, BitmapCallback callback) {
        return loadBitmap(context, Source.bytes(sourceKey, bytes), options, callback, true);
    }

    public static Request load(ImageView imageView, byte[] bytes, Options options) {
        return load(imageView, Source.bytes(bytes), options, null);
    }

    public static Request loadBitmap(Context context, byte[] bytes, Options options,
                                     BitmapCallback callback) {
        return loadBitmap(context, Source.bytes(bytes), options, callback, true);
    }

    /**
     * The request is created on the caller's thread, but clearing the old binding, showing the
     * placeholder and starting happen on the main thread. If posting fails the request is
     * cancelled so callers see it as finished.
     */
    private static Request load(ImageView imageView, Source source, Options options,
                                BitmapCallback callback) {
        if (imageView == null) {
            throw new IllegalArgumentException("image target is null");
        }
        Options resolved = options == null ? Options.defaults() : options;
        Request request = new Request(imageView.getContext(), imageView, resolved,
                callback, true);
        Runnable startRequest = () -> {
            if (request.isCancelled()) {
                return;
            }
            // Cancels the view's previous request before the new one is bound, so deliver drops
            // that request's late result.
            clear(imageView);
            // Another thread may have cancelled the returned request while clear ran.
            if (request.isCancelled()) {
                return;
            }
            ensureDetachCancellation(imageView);
            bindRequest(imageView, request);
            applyResourceOrClear(imageView, resolved.placeholderResId);
            request.start(source, true);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startRequest.run();
        } else {
            try {
                if (!MAIN.post(startRequest)) {
                    request.cancel();
                }
            } catch (RuntimeException reject) {
                request.cancel();
            }
        }
        return request;
    }

    /**
     * No view and animation disabled, so the callback always gets a bitmap or an error. start runs
     * on the caller's thread; a memory hit is delivered from there, posted to the main thread when
     * callbackOnMain is set.
     */
    private static Request loadBitmap(Context context, Source source, Options options,
                                      BitmapCallback callback, boolean callbackOnMain) {
        if (context == null) {
            throw new IllegalArgumentException("image context is null");
        }
        Options resolved = options == null ? Options.defaults() : options;
        Request request = new Request(context, null, resolved, callback, callbackOnMain);
        request.start(source, false);
        return request;
    }

    /**
     * Must run off the main thread. Waits up to 30 s for a callback on a worker thread and
     * rethrows failures as an undeclared IOException through sneakyThrow. On timeout or interrupt
     * it cancels the request, restoring the interrupt flag.
     */
    public static Bitmap loadBitmapBlocking(Context context, String uri, Options options) {
        try {
            if (context == null) {
                throw new IOException("image context is null");
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IOException("blocking image decode on main thread");
            }
            Options resolved = options == null ? Options.defaults() : options;
            Source source = Source.uri(uri);
            // Rebuilds the key Request.start forms for this source with no view and animation off
            // (":a0"), so a cached bitmap returns without queueing.
            String cacheKey = source.key() + '|' + resolved.decodeKey() + ":a0";
            Decoded cached = cached(cacheKey);
            if (cached != null && cached.bitmap != null) {
                return cached.bitmap;
            }
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<Bitmap> loaded = new AtomicReference<>();
            AtomicReference<Exception> failure = new AtomicReference<>();
            Request request = loadBitmap(context, source, resolved,
                    (owner, bitmap, error) -> {
                        loaded.set(bitmap);
                        failure.set(error);
                        latch.countDown();
                    }, false);
            try {
                if (!latch.await(BLOCKING_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    request.cancel();
                    throw new IOException("image request timed out");
                }
            } catch (InterruptedException interrupted) {
                request.cancel();
                Thread.currentThread().interrupt();
                throw new IOException("image request interrupted", interrupted);
            }
            Exception receivedFailure = failure.get();
            if (receivedFailure != null) {
                if (receivedFailure instanceof IOException) {
                    throw (IOException) receivedFailure;
                }
                throw new IOException("image request failed", receivedFailure);
            }
            Bitmap bitmap = loaded.get();
            if (bitmap == null) {
                throw new IOException("image decode failed");
            }
            return bitmap;
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast is erased at runtime, so the original checked exception propagates; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) error;
    }

    /**
     * Equals Source.uri(uri).traceId, so SourceFetch traces line up with request traces for the
     * same URI.
     */
    public static String debugSourceId(String uri) {
        return textFingerprint("uri:" + (uri == null ? "" : uri));
    }

    /**
     * The prefix "uri:" + uri + "|" matches the flight and cache keys of every variant of that
     * URI; byte sources never match. Pending decodes are marked non-cacheable rather than
     * cancelled, so they still deliver. Looping over a snapshot lets entries be removed during the
     * loop.
     */
    public static void dropDecoded(String uri) {
        if (uri == null || uri.isEmpty()) {
            return;
        }
        String sourcePrefix = "uri:" + uri + '|';
        synchronized (IN_FLIGHT_LOCK) {
            for (Map.Entry<String, InFlight> entry : IN_FLIGHT.entrySet()) {
                if (entry.getKey().startsWith(sourcePrefix)) {
                    entry.getValue().cacheable = false;
                }
            }
            for (String key : MEMORY_CACHE.snapshot().keySet()) {
                if (key.startsWith(sourcePrefix)) {
                    MEMORY_CACHE.remove(key);
                }
            }
        }
    }
    /**
     * Marks the first draw after delivery, once per request. Draws while the view is hidden or
     * empty, or before the result is delivered, are skipped.
     */
    public static void onImageDrawn(ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null || !imageView.isShown()) {
            return;
        }
        Request request = currentRequest(imageView);
        if (request == null || !request.isComplete() || request.deliveredAtMs < 0L
                || !request.firstDrawLogged.compareAndSet(false, true)) {
            return;
        }
        trace("first_draw", request.sourceTraceId, request.requestId,
                "variant=" + request.variantTrace
                        + " deliver_to_draw_ms=" + elapsedSince(request.deliveredAtMs)
                        + " total_ms=" + elapsedSince(request.createdAtMs));
    }

    /**
     * Holding IN_FLIGHT_LOCK keeps a concurrent finish from caching right after the eviction, and
     * marking pending flights non-cacheable keeps them from refilling the cache later.
     */
    public static void clearMemoryCache() {
        synchronized (IN_FLIGHT_LOCK) {
            for (InFlight pending : IN_FLIGHT.values()) {
                pending.cacheable = false;
            }
            MEMORY_CACHE.evictAll();
        }
    }

    /**
     * TRIM_MEMORY_BACKGROUND and above, or RUNNING_CRITICAL, evict everything. UI_HIDDEN or
     * RUNNING_LOW trim to half (6 MiB of a 12 MiB budget), and RUNNING_MODERATE to three quarters.
     * Any other value leaves the cache alone.
     */
    public static void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            clearMemoryCache();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            MEMORY_CACHE.trimToSize(MEMORY_CACHE_BYTES / 2);
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
            MEMORY_CACHE.trimToSize(MEMORY_CACHE_BYTES * 3 / 4);
        }
    }

    /**
     * All view-to-request lookups go through TARGET_LOCK because WeakHashMap is not thread-safe
     * and is reached from both caller and main threads.
     */
    private static void bindRequest(ImageView imageView, Request request) {
        synchronized (TARGET_LOCK) {
            TARGET_REQUESTS.put(imageView, request);
        }
    }

    private static Request unbindRequest(ImageView imageView) {
        synchronized (TARGET_LOCK) {
            return TARGET_REQUESTS.remove(imageView);
        }
    }

    private static Request currentRequest(ImageView imageView) {
        synchronized (TARGET_LOCK) {
            return TARGET_REQUESTS.get(imageView);
        }
    }

    /**
     * Adds at most one detach listener per view, tracked in LIFECYCLE_TARGETS; the listener is
     * never removed. On detach it posts a check and clears the view only if it is still detached,
     * so a view reattached before the check runs keeps its request.
     */
    private static void ensureDetachCancellation(ImageView imageView) {
        synchronized (TARGET_LOCK) {
            if (LIFECYCLE_TARGETS.containsKey(imageView)) {
                return;
            }
            LIFECYCLE_TARGETS.put(imageView, Boolean.TRUE);
        }
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                ImageView released = (ImageView) view;
                MAIN.post(() -> {
                    if (!released.isAttachedToWindow()) {
                        clear(released);
                    }
                });
            }
        });
    }

    /**
     * Stops an animated previous drawable first, so a MovieDrawable stops scheduling frames for a
     * view that no longer shows it. A resource id of 0 clears the view.
     */
    private static void applyResourceOrClear(ImageView imageView, int resourceId) {
        try {
            Drawable previous = imageView.getDrawable();
            stopDrawable(previous);
            if (resourceId != 0) {
                imageView.setImageResource(resourceId);
            } else {
                imageView.setImageDrawable(null);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void stopDrawable(Drawable drawable) {
        if (drawable instanceof Animatable) {
            try {
                ((Animatable) drawable).stop();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Registers trim callbacks once per process on the application context; if registration
     * throws, the flag is reset so the next request tries again.
     */
    private static void ensureMemoryCallback(Context context) {
        if (!MEMORY_CALLBACK_REGISTERED.compareAndSet(false, true)) {
            return;
        }
        try {
            context.registerComponentCallbacks(new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    MechanicalImageLoader.onTrimMemory(level);
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {
                    clearMemoryCache();
                }
            });
        } catch (Throwable ignored) {
            MEMORY_CALLBACK_REGISTERED.set(false);
        }
    }

    /**
     * Evicts entries whose bitmap was recycled after caching, so callers never receive an unusable
     * result.
     */
    private static Decoded cached(String key) {
        Decoded decoded = MEMORY_CACHE.get(key);
        if (decoded != null && !decoded.isUsable()) {
            MEMORY_CACHE.remove(key);
            return null;
        }
        return decoded;
    }

    private static void safeRecycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Wraps Errors such as OutOfMemoryError so they can pass through callbacks typed as Exception.
     */
    private static Exception asException(Throwable error) {
        return error instanceof Exception ? (Exception) error
                : new IOException("image binding failed", error);
    }

    /**
     * Non-positive sides become 0, meaning unset; 3000 becomes 2048.
     */
    private static int clampDimension(int value) {
        if (value <= 0) {
            return 0;
        }
        return Math.min(value, MAX_DECODE_DIMENSION_PX);
    }

    private static String executorState() {
        return "active=" + WORKERS.getActiveCount() + " queue="
                + WORKERS.getQueue().size();
    }

    private static long elapsedSince(long startedAtMs) {
        return Math.max(0L, SystemClock.elapsedRealtime() - startedAtMs);
    }

    private static String failureCode(Exception error) {
        return error == null ? "none" : error.getClass().getSimpleName();
    }

    /**
     * First 8 bytes of SHA-256 as 16 lowercase hex characters; falls back to the string hash if
     * SHA-256 is unavailable.
     */
    private static String textFingerprint(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] output = new char[16];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < 8; index++) {
                int item = digest[index] & 0xff;
                output[index * 2] = alphabet[item >>> 4];
                output[index * 2 + 1] = alphabet[item & 0x0f];
            }
            return new String(output);
        } catch (NoSuchAlgorithmException ignored) {
            return "source-" + Integer.toHexString(value.hashCode());
        }
    }

    /**
     * First 16 bytes of SHA-256 as 32 hex characters; null gives "null". Without SHA-256 a fresh
     * sequence number makes every key distinct, so such sources never share a cache entry.
     */
    private static String contentFingerprint(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = digest.digest(bytes);
            char[] hex = new char[32];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int i = 0; i < 16; i++) {
                int item = out[i] & 0xff;
                hex[i * 2] = alphabet[item >>> 4];
                hex[i * 2 + 1] = alphabet[item & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException ignored) {
            return "uncached-" + SOURCE_SEQUENCE.incrementAndGet();
        }
    }

    // Tracing only probes the log level; nothing is written.
    private static void trace(String phase, String sourceId, long requestId, String detail) {
        Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Local files that need no animation are decoded straight from disk without loading them into
     * memory. Everything else is read fully; with animation allowed a GIF becomes a Movie, and a
     * GIF that Movie cannot parse falls back to a still bitmap. Movies skip target sizing and
     * transform.
     */
    private static Decoded decode(Context context, Source source, Options options,
                                  boolean allowAnimated, DecodeControl control,
                                  byte[] prefetchedBytes)
            throws IOException {
        File localFile = source.localFile();
        if (localFile != null && (!allowAnimated || !isGif(localFile))) {
            Bitmap bitmap = decodeBitmap(localFile, options, control);
            return Decoded.bitmap(bitmap);
        }
        byte[] bytes = prefetchedBytes;
        if (bytes == null) {
            bytes = readSource(context, source, control);
        }
        requireActive(control);
        if (allowAnimated && isGif(bytes)) {
            if (bytes.length > MAX_ANIMATED_IMAGE_BYTES) {
                throw new IOException("animated image exceeded byte limit");
            }
            Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            if (movie != null) {
                // A Movie cannot be subsampled, so an oversized GIF fails instead of being scaled.
                if (!safeDimensions(movie.width(), movie.height())) {
                    throw new IOException(
                            "animated image dimensions exceed decode budget");
                }
                return Decoded.movie(movie, bytes);
            }
        }
        return Decoded.bitmap(decodeBitmap(bytes, options, control));
    }

    /**
     * Requires a file of 1 byte to 20 MiB, reads only the header for dimensions, then decodes at
     * the computed sample size. On OOM it clears the memory cache and retries once at double the
     * sample, e.g. 2 to 4 for a quarter of the pixels; a second OOM propagates to submitDecode.
     */
    private static Bitmap decodeBitmap(File file, Options options,
                                       DecodeControl control) throws IOException {
        long fileBytes = file.length();
        if (!file.isFile() || fileBytes <= 0L || fileBytes > MAX_IMAGE_BYTES) {
            throw new IOException("invalid local image asset");
        }
        requireActive(control);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("unsupported image data");
        }
        BitmapFactory.Options decodeOptions = decodeOptions(bounds, options);
        Bitmap sampled;
        try {
            sampled = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
        } catch (OutOfMemoryError firstFailure) {
            clearMemoryCache();
            if (decodeOptions.inSampleSize > Integer.MAX_VALUE / 2) {
                throw firstFailure;
            }
            decodeOptions.inSampleSize *= 2;
            sampled = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
        }
        if (sampled == null) {
            throw new IOException("image decode failed");
        }
        requireActive(control);
        return transform(sampled, options);
    }

    /**
     * Same bounds-then-sample flow over an in-memory array; readSource or readBounded has already
     * enforced the byte limit.
     */
    private static Bitmap decodeBitmap(byte[] bytes, Options options,
                                       DecodeControl control) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("unsupported image data");
        }
        BitmapFactory.Options decodeOptions = decodeOptions(bounds, options);
        Bitmap sampled;
        try {
            sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                    decodeOptions);
        } catch (OutOfMemoryError firstFailure) {
            clearMemoryCache();
            if (decodeOptions.inSampleSize > Integer.MAX_VALUE / 2) {
                throw firstFailure;
            }
            decodeOptions.inSampleSize *= 2;
            sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                    decodeOptions);
        }
        if (sampled == null) {
            throw new IOException("image decode failed");
        }
        requireActive(control);
        return transform(sampled, options);
    }

    /**
     * Unset target sides default to 2048, and ARGB_8888 fixes 4 bytes per pixel to match the pixel
     * budget.
     */
    private static BitmapFactory.Options decodeOptions(BitmapFactory.Options bounds,
                                                       Options options) {
        int targetWidth = options.targetWidth > 0
                ? options.targetWidth : MAX_DECODE_DIMENSION_PX;
        int targetHeight = options.targetHeight > 0
                ? options.targetHeight : MAX_DECODE_DIMENSION_PX;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight,
                targetWidth, targetHeight);
        return decodeOptions;
    }

    /**
     * First doubles the sample while both sides stay at or above the target, then keeps doubling
     * until each side is at most 4096 and the pixels at most 4,194,304. 4000×3000 toward 300×200
     * stops at 8 (500×375; 16 would give 250 < 300). 10000×10000 toward 2048 stops at 4, then
     * 2500² = 6.25 M pixels pushes it to 8. The MAX_VALUE / 2 guard keeps doubling from
     * overflowing.
     */
    private static int sampleSize(int sourceWidth, int sourceHeight,
                                  int targetWidth, int targetHeight) {
        int sample = 1;
        while (sample <= (Integer.MAX_VALUE / 2)) {
            int next = sample * 2;
            if (sourceWidth / next < targetWidth || sourceHeight / next < targetHeight) {
                break;
            }
            sample = next;
        }
        while (sample <= (Integer.MAX_VALUE / 2)
                && (sourceWidth / sample > HARD_MAX_DECODE_DIMENSION_PX
                || sourceHeight / sample > HARD_MAX_DECODE_DIMENSION_PX
                || decodedPixels(sourceWidth, sourceHeight, sample)
                > MAX_DECODE_PIXELS)) {
            sample *= 2;
        }
        return Math.max(1, sample);
    }

    /**
     * Floor division with at least 1 per side, multiplied as long so large products do not
     * overflow.
     */
    private static long decodedPixels(int sourceWidth, int sourceHeight, int sample) {
        int decodedWidth = Math.max(1, sourceWidth / sample);
        int decodedHeight = Math.max(1, sourceHeight / sample);
        return (long) decodedWidth * decodedHeight;
    }

    /**
     * Applied to GIF frames: 3000×2000 passes the side limits, but its 6,000,000 pixels exceed the
     * budget.
     */
    private static boolean safeDimensions(int width, int height) {
        return width > 0 && height > 0
                && width <= HARD_MAX_DECODE_DIMENSION_PX
                && height <= HARD_MAX_DECODE_DIMENSION_PX
                && (long) width * height <= MAX_DECODE_PIXELS;
    }

    /**
     * Covers both the explicit cancel flag and the interrupt delivered by Future.cancel(true).
     */
    private static void requireActive(DecodeControl control) throws IOException {
        if (control.isCancelled() || Thread.currentThread().isInterrupted()) {
            throw new IOException("image request cancelled");
        }
    }

    /**
     * Reads exactly six header bytes, looping because read may return fewer; a shorter file is not
     * a GIF.
     */
    private static boolean isGif(File file) throws IOException {
        byte[] header = new byte[6];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < header.length) {
                int read = input.read(header, offset, header.length - offset);
                if (read < 0) {
                    return false;
                }
                offset += read;
            }
        }
        return isGif(header);
    }

    /**
     * Accepts the GIF87a and GIF89a signatures.
     */
    private static boolean isGif(byte[] bytes) {
        return bytes != null && bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I'
                && bytes[2] == 'F' && bytes[3] == '8'
                && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a';
    }

    /**
     * Explicit bytes come first, then file, android.resource and http(s) schemes; any other scheme
     * fails. A resource URI must name this app's package as its authority.
     */
    private static byte[] readSource(Context context, Source source,
                                     DecodeControl control) throws IOException {
        if (source.bytes != null) {
            if (source.bytes.length == 0 || source.bytes.length > MAX_IMAGE_BYTES) {
                throw new IOException("invalid image byte count");
            }
            return source.bytes;
        }
        String uri = source.uri;
        if (uri == null || uri.isEmpty()) {
            throw new IOException("empty image URI");
        }
        if (uri.length() > MAX_SOURCE_CHARS) {
            throw new IOException("image URI too long");
        }
        Uri parsed = Uri.parse(uri);
        String scheme = parsed.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return RustResolvedAsset.readBounded(uri, MAX_IMAGE_BYTES);
        }
        if ("android.resource".equalsIgnoreCase(scheme)) {
            if (!context.getPackageName().equals(parsed.getAuthority())) {
                throw new IOException("foreign resource authority");
            }
            try (InputStream input = context.getContentResolver()
                    .openInputStream(parsed)) {
                // -1 marks the length as unknown, so readBounded starts with a 16 KiB buffer.
                return readBounded(input, -1, control);
            }
        }
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return readNetwork(uri, control);
        }
        throw new IOException("unsupported image URI scheme");
    }

    /**
     * Follows redirects by hand so each hop is checked: http(s) only, a host and no user info, no
     * repeated URL. Once the starting URL is https no hop may move to http. At most 5 redirects
     * are followed, and a sixth redirect response fails. Each connection is registered with
     * control for cancellation, then cleared and closed in finally.
     */
    private static byte[] readNetwork(String uri, DecodeControl control) throws IOException {
        URL url = new URL(uri);
        String originalProtocol = url.getProtocol();
        HashSet<String> visited = new HashSet<>();
        for (int redirectIndex = 0; redirectIndex <= MAX_REDIRECTS; redirectIndex++) {
            String protocol = url.getProtocol();
            if (!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)) {
                throw new IOException("unsupported redirect scheme");
            }
            if (url.getHost() == null || url.getHost().isEmpty()
                    || url.getUserInfo() != null) {
                throw new IOException("invalid image URL authority");
            }
            if (!visited.add(url.toExternalForm())) {
                throw new IOException("image redirect loop");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "Dirichlet-SDK");
            control.installConnection(connection);
            try {
                int responseCode = connection.getResponseCode();
                if (isRedirect(responseCode)) {
                    if (redirectIndex == MAX_REDIRECTS) {
                        throw new IOException("image redirect limit exceeded");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("image redirect missing location");
                    }
                    if (location.length() > MAX_SOURCE_CHARS) {
                        throw new IOException("image redirect location too long");
                    }
                    // Relative Location values resolve against the current URL.
                    url = new URL(url, location);
                    if ("https".equalsIgnoreCase(originalProtocol)
                            && !"https".equalsIgnoreCase(url.getProtocol())) {
                        throw new IOException("image redirect downgraded transport security");
                    }
                    continue;
                }
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("image request failed: HTTP " + responseCode);
                }
                // getContentLength returns -1 when unknown; that passes here, and readBounded
                // enforces the limit while reading.
                int contentLength = connection.getContentLength();
                if (contentLength > MAX_IMAGE_BYTES) {
                    throw new IOException("image response too large");
                }
                try (InputStream input = connection.getInputStream()) {
                    return readBounded(input, contentLength, control);
                }
            } finally {
                control.clearConnection(connection);
                connection.disconnect();
            }
        }
        throw new IOException("image redirect limit exceeded");
    }

    /**
     * Closes a connection on the cleanup pool. If the pool is saturated the task is dropped, and
     * the worker's own finally in readNetwork still disconnects.
     */
    private static void disconnectConnection(HttpURLConnection connection) {
        try {
            CONNECTION_CLEANUP.execute(() -> {
                try {
                    connection.disconnect();
                } catch (RuntimeException ignored) {
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Enforces the 20 MiB limit on the running total, so a wrong or missing Content-Length cannot
     * get past it; the header only sizes the initial buffer, capped at 256 KiB. Cancellation is
     * checked after every read, and an empty stream is an error.
     */
    private static byte[] readBounded(InputStream stream, int contentLength,
                                      DecodeControl control) throws IOException {
        if (stream == null) {
            throw new IOException("image stream unavailable");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                contentLength > 0 ? Math.min(contentLength, 256 * 1024) : 16 * 1024);
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = stream.read(buffer)) >= 0) {
            requireActive(control);
            if (read == 0) {
                continue;
            }
            total += read;
            if (total > MAX_IMAGE_BYTES) {
                throw new IOException("image stream exceeded byte limit");
            }
            output.write(buffer, 0, read);
        }
        if (total == 0) {
            throw new IOException("empty image stream");
        }
        return output.toByteArray();
    }

    /**
     * Treats 301, 302, 303, 307 and 308 as redirects.
     */
    private static boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308;
    }

    /**
     * Blur applies only to bitmaps at least 50 px per side, on a copy scaled down by blurSampling,
     * and the smaller blurred bitmap replaces the original: 800×600 at sampling 4 yields 200×150.
     * Corner rounding then draws through a BitmapShader into a new bitmap. Intermediates that are
     * not returned are recycled. A failed step keeps the previous bitmap, and OOM is rethrown only
     * if no bitmap is left.
     */
    private static Bitmap transform(Bitmap source, Options options) {
        Bitmap bitmap = source;
        if (options.blurRadius > 0 && bitmap.getWidth() >= 50 && bitmap.getHeight() >= 50) {
            Bitmap small = null;
            try {
                if (options.blurSampling > 1) {
                    small = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, bitmap.getWidth() / options.blurSampling),
                            Math.max(1, bitmap.getHeight() / options.blurSampling), false);
                } else {
                    small = bitmap;
                }
                Bitmap blurred = BlurHelper.fastBlur(small);
                if (small != null && small != bitmap && small != blurred) {
                    safeRecycle(small);
                }
                if (blurred != null) {
                    if (blurred != bitmap) {
                        safeRecycle(bitmap);
                    }
                    bitmap = blurred;
                }
            } catch (OutOfMemoryError outOfMemory) {
                clearMemoryCache();
                if (small != null && small != bitmap) {
                    safeRecycle(small);
                }
                if (bitmap.isRecycled()) {
                    throw outOfMemory;
                }
            } catch (RuntimeException ignored) {
                if (small != null && small != bitmap) {
                    safeRecycle(small);
                }
            }
        }
        if (options.cornerRadiusPx <= 0 || bitmap.isRecycled()) {
            return bitmap;
        }
        try {
            int viewWidth = options.targetWidth > 0
                    ? options.targetWidth : bitmap.getWidth();
            // The radius is given in view pixels and scaled to bitmap pixels: with target width
            // 300, a 600 px bitmap turns 12 into 24, and after a 4× blur downscale to 150 px it
            // becomes 6.
            float scale = viewWidth > 0 ? (float) bitmap.getWidth() / viewWidth : 1f;
            int scaledRadius = Math.max(1, Math.round(options.cornerRadiusPx * scale));
            Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rounded);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP));
            RectF rect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawRoundRect(rect, scaledRadius, scaledRadius, paint);
            safeRecycle(bitmap);
            return rounded;
        } catch (OutOfMemoryError outOfMemory) {
            clearMemoryCache();
            if (bitmap.isRecycled()) {
                throw outOfMemory;
            }
            return bitmap;
        } catch (RuntimeException ignored) {
            return bitmap;
        }
    }
}
