package com.tapsdk.tapad.internal.ui.views.playable;

/** The WebView settings a playable changed, kept to put them back when it ends. */
public final class RestoreWebSettings {
    public final boolean enableJavaScript;
    public final boolean enableDomStorage;
    public final boolean mediaPlaybackRequiresUserGesture;
    public final int mixContentMode;

    private RestoreWebSettings(Builder builder) {
        this.enableJavaScript = builder.enableJavaScript;
        this.enableDomStorage = builder.enableDomStorage;
        this.mediaPlaybackRequiresUserGesture = builder.mediaPlaybackRequiresUserGesture;
        this.mixContentMode = builder.mixContentMode;
    }

    public static final class Builder {
        private boolean enableJavaScript;
        private boolean enableDomStorage;
        private boolean mediaPlaybackRequiresUserGesture;
        private int mixContentMode;

        public Builder withEnableJavaScript(boolean value) {
            enableJavaScript = value;
            return this;
        }

        public Builder withEnableDomStorage(boolean value) {
            enableDomStorage = value;
            return this;
        }

        public Builder withMediaPlaybackRequiresUserGesture(boolean value) {
            mediaPlaybackRequiresUserGesture = value;
            return this;
        }

        public Builder withMixContentMode(int value) {
            mixContentMode = value;
            return this;
        }

        public RestoreWebSettings build() {
            return new RestoreWebSettings(this);
        }
    }
}
