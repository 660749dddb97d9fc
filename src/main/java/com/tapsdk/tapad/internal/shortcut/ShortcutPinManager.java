/*
 * Runs one pin request from input checks to a result delivered on the main thread, and also offers
 * two standalone queries. requestPinShortcut ends at once for old Android, an already pinned id,
 * an unsupported launcher or an exception. Otherwise it waits: it registers the token with
 * ShortcutPinRegistry before calling ShortcutPinApi26, so that the launcher broadcast or the
 * timeout can finish it through ShortcutPinRegistry.complete. Outcomes that end at once skip the
 * registry and go straight through ShortcutPinRegistry.dispatch. Apart from validation, which
 * throws, every path returns a handle whose cancel removes the token's pending entry, if one
 * exists.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Objects;
import java.util.UUID;

/**
 * 快捷方式 pin 的 SDK 主入口。
 *
 * 这一层负责帮调用方走完整个流程：
 * 1. 检查输入和 API 版本。
 * 2. 查询是否已经 pinned。
 * 3. 检查默认桌面是否支持 requestPinShortcut。
 * 4. 构造系统回调 PendingIntent。
 * 5. 调用 ShortcutManager。
 * 6. 保存回调、注册广播、等待系统回调或超时查询兜底。
 *
 * 调用方应该优先看这个类。其它类都是这里的实现细节：
 * ShortcutPinRegistry 负责等待态，ShortcutPinApi26 负责真正碰 ShortcutManager。
 */
public final class ShortcutPinManager {

    private ShortcutPinManager() {
    }

    /**
     * 使用默认配置请求 pin 快捷方式。
     *
     * 成功返回只表示请求已提交给系统，不表示用户一定点了固定。
     * 最终结果必须等回调或可选查询兜底。
     */
    public static ShortcutPinHandle requestPinShortcut(
            Context context,
            ShortcutPinRequest request,
            ShortcutPinCallback callback
    ) {
        // Uses new ShortcutPinOptions(), which carries the default timeout of 45_000 ms.
        return requestPinShortcut(context, request, callback, new ShortcutPinOptions());
    }

    /**
     * 请求 pin 到桌面（ShortcutManager.requestPinShortcut）。
     *
     * flow：
     * 1. 校验入参。
     * 2. 转 Application Context。
     * 3. 若已在 pinned shortcuts 中，直接回调 ALREADY_PINNED。
     * 4. 若默认 launcher 不支持 requestPinShortcut，回调 REQUEST_NOT_SUPPORTED。
     * 5. 组装系统回调 PendingIntent（广播 Intent）。
     * 6. 注册广播接收器，准备接标准桌面回调。
     * 7. 调用 ShortcutManager.requestPinShortcut(shortcutInfo, callbackIntentSender)。
     * 8. 等待标准广播；超时由 options 决定。
     */
    public static ShortcutPinHandle requestPinShortcut(
            Context context,
            ShortcutPinRequest request,
            ShortcutPinCallback callback,
            ShortcutPinOptions options
    ) {
        // 1,入参校验和上下文归一化。
        // 到这里为止还没有进入 ShortcutManager，所以大多数失败都属于本地校验失败。
        validate(context, request, callback, options);
        // Every later call uses this context, so the receiver registered while waiting is tied to
        // the application and not to the component passed in.
        Context appContext = applicationContext(context);
        // token 是 SDK 内部隔离并发请求的标识，不要求外部使用。
        String token = UUID.randomUUID().toString();
        // The cancel action is ShortcutPinRegistry.cancel, so cancelling only removes this token's
        // pending entry. Paths that never registered leave it nothing to remove.
        ShortcutPinHandle handle = new ShortcutPinHandle(token, ShortcutPinRegistry::cancel);
        ShortcutPinResult result;

        // 2,版本兜底。Android 8.0 以下不支持 pin 请求，直接给确定结果。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.REQUEST_NOT_SUPPORTED,
                    ShortcutPinSource.LOCAL_VALIDATION,
                    false,
                    "Shortcut pinning requires Android 8.0 (API 26) or later."
            );
        } else if (ShortcutPinApi26.isPinned(appContext, request.getId())) {
            // 3,已经固定时不再弹系统确认框，直接把“固定成功”返回给调用方。
            // 这里返回 true，是为了让调用方可以把该状态当成功态展示。
            result = new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.ALREADY_PINNED,
                    ShortcutPinSource.PINNED_SHORTCUTS_QUERY,
                    true,
                    "Shortcut is already pinned."
            );
        } else if (ShortcutPinApi26.isRequestPinShortcutSupported(appContext)) {
            // Becomes true only after register returns. It tells the catch block whether a pending
            // entry exists that must be finished through complete, or whether the callback has to
            // be called directly.
            boolean waitingForCallback = false;
            try {
                // 4.构造标准回调 Intent。
                // requestPinShortcut 的“成功”只代表请求交给系统，最终是否 pin 成功必须靠回调或查询兜底。
                Intent callbackIntent = new Intent(ShortcutPinRegistry.ACTION_STANDARD_RESULT)
                        .setPackage(appContext.getPackageName())
                        .setData(ShortcutPinRegistry.createResultUri(token))
                        .putExtra(ShortcutPinRegistry.EXTRA_TOKEN, token)
                        .putExtra(ShortcutPinRegistry.EXTRA_SHORTCUT_ID, request.getId());
                // The request code comes from the token hash and the data URI carries the token,
                // so concurrent requests get separate PendingIntents. With equal intents,
                // FLAG_UPDATE_CURRENT would reuse one PendingIntent and overwrite its extras with
                // those of the newest request. FLAG_IMMUTABLE stops the sender from filling in or
                // changing the intent.
                PendingIntent callbackPendingIntent = PendingIntent.getBroadcast(
                        appContext,
                        token.hashCode(),
                        callbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                // 5,先注册广播接收器的 pending 记录
                ShortcutPinRegistry.register(appContext, token, request.getId(), callback, options);
                // Registration runs before the system call, so a broadcast that follows
                // requestPinShortcut already finds the pending entry and its receiver.
                waitingForCallback = true;
                // 6,调用系统 API，把“等待用户确认后的广播 Intent”交给 launcher。
                // 接下来等待标准广播或超时两条结果路径，true 只是表示提交成功。
                boolean accepted = ShortcutPinApi26.requestPinShortcut(appContext, request, callbackPendingIntent.getIntentSender());
                // A false answer ends the wait at once. complete removes the entry, cancels the
                // timeout and unregisters the receiver before it delivers REQUEST_REJECTED.
                if (!accepted) {
                    // 系统拒绝了请求，直接以 REQUEST_REJECTED 结束等待态。
                    ShortcutPinRegistry.complete(token, new ShortcutPinResult(
                            request.getId(),
                            ShortcutPinStatus.REQUEST_REJECTED,
                            ShortcutPinSource.LOCAL_VALIDATION,
                            false,
                            "ShortcutManager.requestPinShortcut() returned false."
                    ));
                }
                // When the request is accepted, the result comes later from the broadcast receiver
                // or the timeout task, so nothing is dispatched here.
                return handle;
            } catch (Throwable throwable) {
                // Covers failures while building the intent, registering or submitting. One
                // example is a NameNotFoundException for an icon from a package that is not
                // installed.
                result = new ShortcutPinResult(
                        request.getId(),
                        ShortcutPinStatus.ERROR,
                        ShortcutPinSource.EXCEPTION,
                        false,
                        errorMessage(throwable)
                );
                // 异常可能发生在注册 pending 之后、系统调用之前。
                // 如果 pending 已经登记，必须调用 complete，避免调用方永远收不到回调。
                if (waitingForCallback) {
                    ShortcutPinRegistry.complete(token, result);
                } else {
                    ShortcutPinRegistry.dispatch(callback, result);
                }
                return handle;
            }
        } else {
            result = new ShortcutPinResult(
                    request.getId(),
                    ShortcutPinStatus.REQUEST_NOT_SUPPORTED,
                    ShortcutPinSource.LOCAL_VALIDATION,
                    false,
                    "Default launcher does not support requestPinShortcut()."
            );
        }

        // 前面几条提前返回路径都不需要等待系统回调，所以只要在这里补发一次结果即可。
        // 走到这里说明还没提交系统请求，因此可以直接丢到主线程回调，不需要先登记等待态。
        ShortcutPinRegistry.dispatch(callback, result);
        return handle;
    }

    private static Context applicationContext(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext == null ? context : appContext;
    }

    private static String errorMessage(Throwable throwable) {
        String message = throwable.getMessage();
        // A null or empty message falls back to the simple class name; for example, a bare
        // NullPointerException yields "NullPointerException".
        return TextUtils.isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * 查询 shortcutId 是否已经在 Android 8.0+ 的 pinned shortcuts 列表中。
     * User pinned shortcut 需要 Android 8.0 / API 26。
     */
    public static boolean isPinnedShortcut(Context context, String shortcutId) {
        // A null context or a blank id answers false instead of throwing, unlike
        // requestPinShortcut, which fails fast on bad input.
        if (context == null || TextUtils.isEmpty(shortcutId)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return ShortcutPinApi26.isPinned(applicationContext(context), shortcutId);
    }

    /**
     * 判断默认桌面是否支持 requestPinShortcut()。
     *
     * Android 8.0 / API 26 起可用。
     */
    public static boolean isRequestPinShortcutSupported(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        return ShortcutPinApi26.isRequestPinShortcutSupported(applicationContext(context));
    }

    /**
     * 入参校验，Fail fast 原则。
     */
    private static void validate(
            Context context,
            ShortcutPinRequest request,
            ShortcutPinCallback callback,
            ShortcutPinOptions options
    ) {
        Objects.requireNonNull(context, "Context must not be null.");
        Objects.requireNonNull(request, "Shortcut pin request must not be null.");
        Objects.requireNonNull(callback, "Shortcut pin callback must not be null.");
        Objects.requireNonNull(options, "Shortcut pin options must not be null.");
        // The null checks run first so each missing argument throws its own message.
        // request.validate then checks again the fields the request already checked when it was
        // built.
        request.validate();
    }
}
