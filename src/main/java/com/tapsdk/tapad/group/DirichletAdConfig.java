/*
 * Immutable init settings: the Builder collects values through chained with-calls, and build
 * copies them into public final fields. Only the media id, key, game channel and custom controller
 * have setters; the other three fields keep the Builder's starting values.
 */
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

/** What DirichletSdk.init needs: the media's id and 64-character key, and publisher options. */
@KeepForSdk
public final class DirichletAdConfig {
    /**
     * 0 when unset; AdSdk passes 0 for a missing or non-numeric meta-data value.
     */
    public final long mMediaId;
    /**
     * Stored as given; nothing here checks its length, and it stays null when withMediaKey is
     * never called.
     */
    public final String mMediaKey;
    public final boolean mIsDebug;
    public final boolean shakeEnabled;
    public final String data;
    /**
     * AdSdk fills this from AppActivity.getChannelName.
     */
    public final String gameChannel;
    /**
     * Null unless withCustomController was called.
     */
    public final DirichletAdCustomController mCustomController;

    private DirichletAdConfig(Builder builder) {
        mMediaId = builder.mediaId;
        mMediaKey = builder.mediaKey;
        mIsDebug = builder.debug;
        shakeEnabled = builder.shakeEnabled;
        data = builder.data;
        gameChannel = builder.gameChannel;
        mCustomController = builder.customController;
    }

    @KeepForSdk
    public static final class Builder {
        private long mediaId;
        private String mediaKey;
        /**
         * No Builder method sets this, so every built config has mIsDebug false.
         */
        private boolean debug;
        /**
         * Starts true and no Builder method changes it, so shakeEnabled is always true; data
         * likewise stays null.
         */
        private boolean shakeEnabled = true;
        private String data;
        private String gameChannel;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        /** The publisher's privacy choices; without them the SDK may collect nothing (no sensor, no ids). */
        public Builder withCustomController(DirichletAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so later with-calls leave built
         * configs unchanged; the controller object is shared, not copied.
         */
        public DirichletAdConfig build() {
            return new DirichletAdConfig(this);
        }
    }
}
