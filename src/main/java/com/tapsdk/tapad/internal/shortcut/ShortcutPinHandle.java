package com.tapsdk.tapad.internal.shortcut;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * pin 请求的本地句柄。
 *
 * 调用 {@link ShortcutPinManager#requestPinShortcut} 后拿到这个对象，可用于本地取消回调等待。
 * 它不是 Android ShortcutManager 的 request id，只是 SDK 内部用来登记等待态的 token 包装。
 */
public final class ShortcutPinHandle {

    /**
     * cancel() 的实际取消动作。
     *
     * ShortcutPinManager 传入的实现会转给 ShortcutPinRegistry 取消等待态；
     * 这样 handle 不需要直接理解 receiver、timeout、callback 等层。
     */
    public interface CancelAction {
        void cancel(String token);
    }

    private final String token;
    private final CancelAction cancelAction;
    /**
     * Flips from false to true at most once. This gates cancelAction, so repeated or concurrent
     * cancel() calls run it a single time.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public ShortcutPinHandle(String token, CancelAction cancelAction) {
        this.token = Objects.requireNonNull(token, "Shortcut pin token must not be null.");
        this.cancelAction = Objects.requireNonNull(cancelAction, "Shortcut pin cancel action must not be null.");
    }

    /**
     * 取消本地等待态和回调。
     *
     * 注意：这只能取消 SDK 的等待和回调，不能替系统收回用户可能即将确认的 pin 弹窗。
     * cancel 使用 compareAndSet，确保多线程下 cancelAction 只会被执行一次。
     */
    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            cancelAction.cancel(token);
        }
    }

    /**
     * 返回 SDK 内部 token，不需要传给系统 API。
     */
    public String getToken() {
        return token;
    }

    /**
     * Reports only whether cancel() was called on this handle. A request that finished with a
     * result still returns false.
     */
    public boolean isCancelled() {
        return cancelled.get();
    }
}
