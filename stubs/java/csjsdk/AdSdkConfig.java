// Stand-in for the outside ad SDK's start configuration: the app id it serves and the publisher
// data; the rest is kept as given.
package csjsdk;

public final class AdSdkConfig extends n1.r_2 {
    private String appName;
    private String data;
    private SdkPrivacyCallback privacy;

    private AdSdkConfig() {
    }

    public String getData() {
        return data;
    }

    public static final class AdSdkConfigBuilder {
        private final AdSdkConfig config = new AdSdkConfig();

        public AdSdkConfigBuilder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public AdSdkConfigBuilder appName(String appName) {
            config.appName = appName;
            return this;
        }

        /**
         * Here themeStatus, allowShowNotify, debug, directDownloadNetworkType and
         * supportMultiProcess drop their argument, while the real SDK's builder keeps each of
         * these settings in the config it builds.
         */
        public AdSdkConfigBuilder themeStatus(int themeStatus) {
            return this;
        }

        public AdSdkConfigBuilder allowShowNotify(boolean allow) {
            return this;
        }

        public AdSdkConfigBuilder debug(boolean debug) {
            return this;
        }

        public AdSdkConfigBuilder data(String data) {
            config.data = data;
            return this;
        }

        public AdSdkConfigBuilder directDownloadNetworkType(int... networkTypes) {
            return this;
        }

        public AdSdkConfigBuilder supportMultiProcess(boolean support) {
            return this;
        }

        public AdSdkConfigBuilder customController(SdkPrivacyCallback privacy) {
            config.privacy = privacy;
            return this;
        }

        public AdSdkConfig build() {
            return config;
        }
    }
}
