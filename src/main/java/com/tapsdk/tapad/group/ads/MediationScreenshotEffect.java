package com.tapsdk.tapad.group.ads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.tapsdk.tapad.CoreMessageFormatter;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.ActivityUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Captures the current activity's window as a downscaled WebP screenshot and submits it as
 * candidate fact 52, or submits an error status under the same fact. After cancel() nothing more
 * is captured or reported.
 */
final class MediationScreenshotEffect {

    private static final int ERROR_INVALID_ACTIVITY = 1;
    private static final int ERROR_VIEW_NOT_READY = 2;
    private static final int ERROR_CAPTURE_FAILED = 3;

    /**
     * Size limits applied by calculateScale; see the worked example there.
     */
    private static final int MAX_BITMAP_LONG_SIDE = 576;
    private static final int MIN_BITMAP_SHORT_SIDE = 256;
    /**
     * Size budget for the encoded output: 48 * 1024 = 49152 bytes.
     */
    private static final int TARGET_ENCODED_BYTES = 48 * 1024;
    private static final int[] WEBP_QUALITIES = { 72, 64, 56, 48, 40 };
    /**
     * RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and it drops alpha.
     */
    private static final Bitmap.Config CAPTURE_CONFIG = Bitmap.Config.RGB_565;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Volatile because cancel() may run on any thread, while the flag is read on the runtime queue
     * and on the main thread.
     */
    private volatile boolean cancelled;

    public MediationScreenshotEffect() {
    }

    public interface CaptureCallback {
        void onSuccess(Bitmap bitmap);

        void onError(int errorCode, String errorMessage);
    }

    /**
     * The runtime decides whether and when to capture. A delay of zero or less means this track
     * gets no screenshot. The capture is posted to the main thread because views are drawn there.
     */
    public void request(final DirichletAd ad, final View view) {
        if (cancelled) {
            return;
        }

        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            final long delay = MediationRuntimeCoreBridge.claimCandidateScreenshot(ad.getTrackId());
            if (delay <= 0 || cancelled) {
                return;
            }
            MAIN_HANDLER.postDelayed(() -> capture(ad, view), delay);
        });
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Checked again because cancel() may arrive during the posted delay. The screenshot is of the
     * current activity's decor view; the view argument only goes into the status facts.
     */
    private void capture(final DirichletAd ad, final View view) {
        if (cancelled) {
            return;
        }

        final Activity activity = AndroidLifecycleHost.getInstance().getCurrentActivity();
        if (ActivityUtil.isActivityNotAlive(activity)) {
            reportError(ad, view, activity, ERROR_INVALID_ACTIVITY,
                    "Activity is null or destroyed.", 0);
            return;
        }

        final long captureStartTime = System.currentTimeMillis();
        captureActivity(activity, new CaptureCallback() {
            @Override
            public void onError(final int errorCode, final String errorMessage) {
                reportError(ad, view, activity, errorCode, errorMessage, elapsed(captureStartTime));
            }

            @Override
            public void onSuccess(final Bitmap bitmap) {
                encode(ad, view, activity, bitmap, captureStartTime);
            }
        });
    }

    private static void captureActivity(final Activity activity, final CaptureCallback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onError(ERROR_INVALID_ACTIVITY, "Activity is finishing or destroyed.");
            return;
        }

        final Window window = activity.getWindow();
        if (window == null) {
            callback.onError(ERROR_INVALID_ACTIVITY, "Activity window is null.");
            return;
        }

        // The size is taken from the decor view, then from the root view, then from the measured
        // size. This lets a window that has not finished layout still yield a size. If all three
        // are empty, ERROR_VIEW_NOT_READY is reported.
        final View decorView = window.getDecorView();
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        if (width <= 0 || height <= 0) {
            final View rootView = decorView.getRootView();
            if (rootView != null) {
                width = rootView.getWidth();
                height = rootView.getHeight();
            }
        }
        if (width <= 0 || height <= 0) {
            width = decorView.getMeasuredWidth();
            height = decorView.getMeasuredHeight();
        }
        if (width <= 0 || height <= 0) {
            callback.onError(ERROR_VIEW_NOT_READY, "View size is invalid.");
            return;
        }

        // From API 26, PixelCopy reads the window's surface. Older versions redraw the view
        // hierarchy into a canvas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            captureWithPixelCopy(window, decorView, width, height, callback);
        } else {
            final Bitmap bitmap = captureFromView(decorView, width, height);
            if (bitmap != null) {
                callback.onSuccess(bitmap);
            } else {
                callback.onError(ERROR_CAPTURE_FAILED, "Failed to capture view.");
            }
        }
    }

    /**
     * The result is already scaled and in CAPTURE_CONFIG, so compact() later returns it unchanged.
     */
    private static Bitmap captureFromView(final View view, final int width, final int height) {
        if (view == null || width <= 0 || height <= 0) {
            return null;
        }

        final float scale = calculateScale(width, height);
        final int targetWidth = Math.max(1, Math.round(width * scale));
        final int targetHeight = Math.max(1, Math.round(height * scale));
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, CAPTURE_CONFIG);
            final Canvas canvas = new Canvas(bitmap);
            if (scale < 1f) {
                canvas.scale(scale, scale);
            }
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | Exception e) {
            recycle(bitmap);
            return null;
        }
    }

    /**
     * Copies the window at full size in ARGB_8888; compact() shrinks it later on the runtime
     * queue. The result is delivered on the main thread. On any failure this falls back to drawing
     * the view, and the unused copy is recycled. Only the bitmap passed to onSuccess stays alive,
     * and the callback owns it.
     */
    @SuppressLint("UseRequiresApi")
    @TargetApi(Build.VERSION_CODES.O)
    private static void captureWithPixelCopy(final Window window, final View view,
                                             final int width, final int height,
                                             final CaptureCallback callback) {
        final Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            callback.onError(ERROR_CAPTURE_FAILED, "Out of memory when creating bitmap.");
            return;
        }

        try {
            PixelCopy.request(
                    window,
                    bitmap,
                    copyResult -> {
                        if (copyResult == PixelCopy.SUCCESS) {
                            callback.onSuccess(bitmap);
                            return;
                        }
                        final Bitmap fallbackBitmap = captureFromView(view, width, height);
                        recycle(bitmap);
                        if (fallbackBitmap != null) {
                            callback.onSuccess(fallbackBitmap);
                        } else {
                            callback.onError(
                                    ERROR_CAPTURE_FAILED,
                                    CoreMessageFormatter.format("PixelCopy failed: ", copyResult)
                            );
                        }
                    },
                    MAIN_HANDLER
            );
        } catch (Exception e) {
            final Bitmap fallbackBitmap = captureFromView(view, width, height);
            recycle(bitmap);
            if (fallbackBitmap != null) {
                callback.onSuccess(fallbackBitmap);
            } else {
                callback.onError(ERROR_CAPTURE_FAILED, "PixelCopy request failed.");
            }
        }
    }

    // Shrinks the long side to MAX_BITMAP_LONG_SIDE, but keeps the short side at
    // least MIN_BITMAP_SHORT_SIDE; never scales up.
    private static float calculateScale(final int width, final int height) {
        final int longSide = Math.max(width, height);
        if (longSide <= MAX_BITMAP_LONG_SIDE) {
            return 1f;
        }

        final int shortSide = Math.min(width, height);
        float scale = MAX_BITMAP_LONG_SIDE / (float) longSide;
        if (shortSide > 0 && shortSide * scale < MIN_BITMAP_SHORT_SIDE) {
            scale = Math.min(1f, MIN_BITMAP_SHORT_SIDE / (float) shortSide);
        }
        return scale;
    }

    /**
     * Returns a bitmap within the calculateScale limits in CAPTURE_CONFIG. On success the source
     * is recycled and the new bitmap is returned. When nothing needs changing, or when the copy
     * fails, the source itself is returned. Either way the caller owns exactly the returned
     * bitmap.
     */
    private static Bitmap compact(final Bitmap source) {
        if (source == null || source.isRecycled()) {
            return source;
        }

        final int width = source.getWidth();
        final int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return source;
        }

        final float scale = calculateScale(width, height);
        // A captureFromView result yields a scale of exactly 1 here, so it skips a second copy.
        if (scale >= 0.999f && source.getConfig() == CAPTURE_CONFIG) {
            return source;
        }

        Bitmap compact = null;
        try {
            final int targetWidth = Math.max(1, Math.round(width * scale));
            final int targetHeight = Math.max(1, Math.round(height * scale));
            compact = Bitmap.createBitmap(targetWidth, targetHeight, CAPTURE_CONFIG);
            final Canvas canvas = new Canvas(compact);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(
                    source,
                    new Rect(0, 0, width, height),
                    new Rect(0, 0, targetWidth, targetHeight),
                    paint
            );
            recycle(source);
            return compact;
        } catch (OutOfMemoryError | Exception e) {
            recycle(compact);
            return source;
        }
    }

    /**
     * Compaction and encoding run on the runtime queue, off the main thread. This method owns
     * sourceBitmap. It is recycled when cancelled, when the queue refuses the task, or in the
     * finally block after submission.
     */
    private void encode(final DirichletAd ad,
                        final View view,
                        final Activity activity,
                        final Bitmap sourceBitmap,
                        final long captureStartTime) {
        final boolean queued = DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            if (cancelled) {
                recycle(sourceBitmap);
                return;
            }

            final Bitmap bitmap = compact(sourceBitmap);
            try {
                final byte[] webpBytes = compressToWebp(bitmap);
                final String ssBase64 = webpBytes == null
                        ? ""
                        : Base64.encodeToString(webpBytes, Base64.NO_WRAP);
                if (ssBase64.isEmpty()) {
                    reportError(
                            ad,
                            view,
                            activity,
                            ERROR_CAPTURE_FAILED,
                            "Screenshot encode failed.",
                            elapsed(captureStartTime)
                    );
                    return;
                }

                final Map<String, Object> message = MediationCandidateEffects.statusFacts(
                        ad,
                        0,
                        "",
                        activity,
                        view
                );
                message.put("ss_base64", ssBase64);
                // These are the dimensions of the encoded bitmap. They must be read before the
                // finally block recycles it.
                message.put("width", bitmap.getWidth());
                message.put("height", bitmap.getHeight());
                // Milliseconds from capture start to submission, including encoding.
                message.put("delay", elapsed(captureStartTime));
                // Base64 output is ASCII, so this byte count equals the string length.
                message.put("ss_size", ssBase64.getBytes(StandardCharsets.UTF_8).length);
                MediationControlBridge.submitCandidateFact(
                        52,
                        message
                );
            } catch (OutOfMemoryError | Exception e) {
                reportError(ad, view, activity, ERROR_CAPTURE_FAILED, "Screenshot encode failed.", elapsed(captureStartTime));
            } finally {
                recycle(bitmap);
            }
        });

        // A false result means the task never runs, so the bitmap would otherwise never be freed.
        if (!queued) {
            recycle(sourceBitmap);
            reportError(ad, view, activity, ERROR_CAPTURE_FAILED, "Screenshot worker unavailable.", elapsed(captureStartTime));
        }
    }

    // Tries decreasing qualities until the output fits TARGET_ENCODED_BYTES;
    // otherwise returns the smallest result seen.
    private static byte[] compressToWebp(final Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        final Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Bitmap.CompressFormat.WEBP_LOSSY
                : Bitmap.CompressFormat.WEBP;
        byte[] smallest = null;
        for (final int quality : WEBP_QUALITIES) {
            final byte[] bytes = compress(bitmap, format, quality);
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            if (smallest == null || bytes.length < smallest.length) {
                smallest = bytes;
            }
            // Qualities are tried in descending order, so the first fit is the best quality within
            // the budget.
            if (bytes.length <= TARGET_ENCODED_BYTES) {
                return bytes;
            }
        }
        return smallest;
    }

    private static byte[] compress(final Bitmap bitmap,
                                   final Bitmap.CompressFormat format,
                                   final int quality) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        return bitmap.compress(format, quality, output) ? output.toByteArray() : null;
    }

    /**
     * Nothing is reported after cancel(). A delay of 0 is left out, as for an activity failure
     * before capture began.
     */
    private void reportError(final DirichletAd ad,
                             final View view,
                             final Activity activity,
                             final int statusCode,
                             final String reason,
                             final long delay) {
        if (cancelled) {
            return;
        }
        final Map<String, Object> message =
                MediationCandidateEffects.statusFacts(ad, statusCode, reason, activity, view);
        if (delay > 0) {
            message.put("delay", delay);
        }
        MediationControlBridge.submitCandidateFact(52, message);
    }

    /**
     * Clamped to zero in case the wall clock moves backwards.
     */
    private static long elapsed(final long beginTime) {
        return Math.max(0L, System.currentTimeMillis() - beginTime);
    }

    private static void recycle(final Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
