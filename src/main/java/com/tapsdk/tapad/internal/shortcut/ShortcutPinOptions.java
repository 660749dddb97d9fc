/*
 * Holds the local wait time a pin request allows before ShortcutPinRegistry falls back to querying
 * the pinned shortcuts. The value only drives the SDK's own timer.
 */
package com.tapsdk.tapad.internal.shortcut;

/**
 * pin 请求等待策略配置。
 *
 * 这里只处理 SDK 本地等待，不改变系统 requestPinShortcut 的行为。
 */
public final class ShortcutPinOptions {

    /**
     * 默认等待 45 秒。
     *
     * 超过该时间仍没有收到系统回调时，SDK 会主动查询当前 App 的 pinned shortcuts。
     */
    public static final long DEFAULT_TIMEOUT_MILLIS = 45_000L;

    private final long timeoutMillis;

    /**
     * 构造默认配置。
     */
    public ShortcutPinOptions() {
        this(new Builder());
    }

    private ShortcutPinOptions(Builder builder) {
        // The check sits here and not in the setter, so setTimeoutMillis accepts a negative value
        // and build() rejects it. Zero is allowed and makes the timeout task run on the next
        // main-loop turn.
        if (builder.timeoutMillis < 0) {
            throw new IllegalArgumentException("Shortcut pin timeout must not be negative.");
        }
        this.timeoutMillis = builder.timeoutMillis;
    }

    /**
     * 获取本地等待系统回调的超时时间，单位毫秒。
     */
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * {@link ShortcutPinOptions} 构造器。
     */
    public static final class Builder {
        private long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;

        /**
         * 设置超时时间，单位毫秒，不能为负数。
         */
        public Builder setTimeoutMillis(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * 构建配置对象。
         */
        public ShortcutPinOptions build() {
            return new ShortcutPinOptions(this);
        }
    }
}
