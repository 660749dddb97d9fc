/*
 * Keeps the waiting state of submitted pin requests, keyed by a random token, and finishes each
 * one at most once. register creates a PendingRequest with its own receiver filtered by token,
 * stores it, and schedules a timeout on the main thread. A launcher broadcast handed to
 * onStandardCallback and the timeout task both end in complete. complete and cancel remove the
 * entry from PENDING atomically, so the first of them wins and any later one finds nothing.
 * Results are delivered on the main thread through dispatch.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;

import java.util.concurrent.ConcurrentHashMap;

/**
 * pin 结果等待仓库。
 *
 * 标准回调广播和超时查询都会从这里取同一个 token 对应的 callback，
 * 因此 callback 最终只会被消费一次。
 */
final class ShortcutPinRegistry {

    /**
     * The action, scheme and authority must match exactly between the callback intent built in
     * ShortcutPinManager and the filter in registerResultReceiver, or the receiver never fires.
     */
    static final String ACTION_STANDARD_RESULT =
            "com.tapsdk.tapad.internal.shortcut.action.STANDARD_RESULT";
    static final String EXTRA_TOKEN = "com.tapsdk.tapad.internal.shortcut.extra.TOKEN";
    static final String EXTRA_SHORTCUT_ID = "com.tapsdk.tapad.internal.shortcut.extra.SHORTCUT_ID";
    private static final String RESULT_URI_SCHEME = "tapad-shortcut-pin";
    private static final String RESULT_URI_AUTHORITY = "result";

    /**
     * Timeout tasks and results produced off the main thread are posted here, which is why every
     * callback runs on the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A concurrent map, because cancel may come from whatever thread holds the handle while
     * broadcasts and timeouts run on the main thread.
     */
    private static final ConcurrentHashMap<String, PendingRequest> PENDING = new ConcurrentHashMap<>();

    private ShortcutPinRegistry() {
    }

    /**
     * 注册一个等待中的 pin 请求。
     */
    public static void register(
            Context context,
            String token,
            String shortcutId,
            ShortcutPinCallback callback,
            ShortcutPinOptions options
    ) {
        Context appContext = context.getApplicationContext();
        PendingRequest request = new PendingRequest(
                appContext == null ? context : appContext,
                shortcutId,
                callback
        );
        // The receiver is registered before the entry is stored. If registration throws, nothing
        // is stored and no timeout is scheduled.
        request.registerResultReceiver(token);
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                PendingRequest existing = PENDING.get(token);
                // The identity check keeps a stale task from finishing an entry that no longer
                // belongs to this request.
                if (existing == null || existing != request) {
                    return;
                }
                // The shortcut may have been pinned even though no broadcast arrived, so a query
                // decides. If it is found, the result is SUCCESS with pinned true; if not, it is
                // CANCELLED_OR_TIMEOUT.
                boolean pinned = ShortcutPinManager.isPinnedShortcut(request.context, shortcutId);
                ShortcutPinResult result = new ShortcutPinResult(
                        shortcutId,
                        pinned ? ShortcutPinStatus.SUCCESS : ShortcutPinStatus.CANCELLED_OR_TIMEOUT,
                        pinned ? ShortcutPinSource.PINNED_SHORTCUTS_QUERY : ShortcutPinSource.TIMEOUT,
                        pinned,
                        pinned
                                ? "Shortcut was found in pinned shortcuts after timeout."
                                : "No launcher callback was received before timeout."
                );
                complete(token, result);
            }
        };
        request.setTimeoutRunnable(timeoutRunnable);
        PENDING.put(token, request);
        // The timeout is scheduled last, after the entry is in PENDING, so the task can find its
        // own request when it runs.
        MAIN_HANDLER.postDelayed(timeoutRunnable, options.getTimeoutMillis());
    }

    /**
     * 系统标准回调到达。
     *
     * 这里仍然执行一次 pinned shortcuts 查询，避免只相信“系统返回了 true”就认为真实固定。
     */
    public static void onStandardCallback(Context context, Intent callbackIntent) {
        if (callbackIntent == null || !ACTION_STANDARD_RESULT.equals(callbackIntent.getAction())) {
            return;
        }
        String token = callbackIntent.getStringExtra(EXTRA_TOKEN);
        if (token == null) {
            return;
        }
        PendingRequest pendingRequest = PENDING.get(token);
        String shortcutId = callbackIntent.getStringExtra(EXTRA_SHORTCUT_ID);
        // The shortcut id in the extra is preferred and the stored one is only a fallback. With
        // neither, the broadcast is dropped and the timeout is left to finish the request.
        if (shortcutId == null && pendingRequest != null) {
            shortcutId = pendingRequest.shortcutId;
        }
        if (shortcutId == null) {
            return;
        }
        boolean pinned = ShortcutPinManager.isPinnedShortcut(context.getApplicationContext(), shortcutId);
        // A launcher callback always gives SUCCESS. The pinned flag carries the separate check
        // against the pinned list, which may not show the shortcut yet.
        ShortcutPinResult result = new ShortcutPinResult(
                shortcutId,
                ShortcutPinStatus.SUCCESS,
                ShortcutPinSource.STANDARD_CALLBACK,
                pinned,
                pinned
                        ? "Launcher accepted the pin request and pinned shortcuts confirms it."
                        : "Launcher accepted the pin request. Pinned shortcuts did not confirm it yet."
        );
        // If the token is no longer pending because it was cancelled, timed out or already
        // completed, complete does nothing, so a late broadcast has no effect.
        complete(token, result);
    }

    /**
     * 创建广播 Data URI，用 token 区分并发 requestPinShortcut() 调用。
     */
    public static Uri createResultUri(String token) {
        return Uri.parse(RESULT_URI_SCHEME + "://" + RESULT_URI_AUTHORITY + "/" + token);
    }

    /**
     * 取消等待中的请求：清理 receiver 和超时任务，之后不再回调。
     */
    public static void cancel(String token) {
        PendingRequest request = PENDING.remove(token);
        if (request != null) {
            request.clear();
        }
    }

    public static void complete(String token, ShortcutPinResult result) {
        PendingRequest request = PENDING.remove(token);
        if (request != null) {
            // consumeCallback also clears the timeout and the receiver, so cleanup is done before
            // the caller's callback runs.
            ShortcutPinCallback callback = request.consumeCallback();
            if (callback != null) {
                dispatch(callback, result);
            }
        }
    }

    public static void dispatch(ShortcutPinCallback callback, ShortcutPinResult result) {
        // On the main thread the callback runs synchronously inside the current call. From any
        // other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onResult(result);
        } else {
            // 保证结果投递线程契约：所有回调都在主线程执行，调用方不用额外切线程。
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }

    /**
     * 单个等待请求的状态。
     *
     * 它是内部数据容器，同时也负责清理自己的 receiver 和 timeout。
     */
    public static final class PendingRequest {
        // 注册这个等待请求时使用的 context，后续 unregister 也必须用同一个 context。
        private final Context context;
        // 回调完成时需要知道这次等待对应哪个 shortcutId，用于超时或广播无 shortcutId 时兜底二次查询。
        private final String shortcutId;
        // 单次回调，结果产生时取出并置空。
        private ShortcutPinCallback callback;
        // 标准广播接收器是否已注册。
        private boolean resultReceiverRegistered;
        // 保存标准广播接收器的引用，完成回调时必须 unregister。
        private BroadcastReceiver resultReceiver;
        // 超时兜底任务的引用；系统回调先到时必须 remove，避免旧任务晚些时候误触发。
        private Runnable timeoutRunnable;

        private PendingRequest(Context context, String shortcutId, ShortcutPinCallback callback) {
            this.context = context;
            this.shortcutId = shortcutId;
            this.callback = callback;
        }

        private void setTimeoutRunnable(Runnable timeoutRunnable) {
            this.timeoutRunnable = timeoutRunnable;
        }

        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        private void registerResultReceiver(String token) {
            resultReceiver = new ShortcutPinResultReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STANDARD_RESULT);
            filter.addDataScheme(RESULT_URI_SCHEME);
            filter.addDataAuthority(RESULT_URI_AUTHORITY, null);
            filter.addDataPath("/" + token, PatternMatcher.PATTERN_LITERAL);
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED. The PendingIntent
            // broadcast is sent under this app's identity, so the receiver still gets the
            // launcher's callback.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(
                        resultReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                context.registerReceiver(
                        resultReceiver,
                        filter
                );
            }
            resultReceiverRegistered = true;
        }

        private void unregisterResultReceiver() {
            // Returns early once the receiver is already gone, so clear can run more than once.
            if (!resultReceiverRegistered || resultReceiver == null) {
                return;
            }
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (Throwable ignored) {
                // 某些回调场景下接收器可能已经被系统解绑，不应影响主流程。
            }
            resultReceiverRegistered = false;
            resultReceiver = null;
        }

        /**
         * The timeout task is removed first, so it cannot fire after a broadcast has finished the
         * request. Setting callback to null makes any later consumeCallback return null.
         */
        private void clear() {
            if (timeoutRunnable != null) {
                MAIN_HANDLER.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            unregisterResultReceiver();
            callback = null;
        }

        private ShortcutPinCallback consumeCallback() {
            // The callback is read before clear sets it to null.
            ShortcutPinCallback current = callback;
            clear();
            return current;
        }
    }
}
