/*
 * Holds the immutable settings and device identifiers for the ionia identity calls, and turns them
 * into the payloads those calls send. fromPlatformState reads a JSON state object into a Builder,
 * using default endpoint, path and module strings when a value is blank or missing. withDeviceIds
 * and withSignalMask copy every field into a new Builder and replace only the ids or the mask.
 * toInitBytes, toEnrichInput and toResolveJson encode the fields, and each one consults
 * AndroidPrivacyPolicy before it writes OAID or mask bits. collectionMask narrows a requested mask
 * using the default mask, consent and the privacy policy.
 */
package com.tapsdk.tapad.internal.ionia;

import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import org.json.JSONException;
import org.json.JSONObject;

final class IoniaIdentityConfig {

    static final String DEFAULT_BASE_URL = "https://sdk.example/sdk-api/";
    static final String DEFAULT_RESOLVE_PATH = "base_info/v1/resolve";
    static final String DEFAULT_ENRICH_PATH = "base_info/v1/enrich";
    static final String DEFAULT_ASSET_PATH = "dirichlet/security/ionia_v1.dat";
    static final String DEFAULT_MODULE_NAME = "ionia_security";
    /**
     * Each signal constant is a bit position in a long mask and is read by isSignalEnabled.
     * Positions 32 to 34 only work because the masks are longs and every shift here uses 1L; an
     * int shift would wrap.
     */
    static final int SIGNAL_BIT_OAID = 0;
    static final int SIGNAL_BIT_ANDROID_ID = 2;
    static final int SIGNAL_BIT_BATTERY = 30;
    static final int SIGNAL_BIT_SCREEN_LOCK = 29;
    static final int SIGNAL_BIT_SENSOR_WINDOWS = 18;
    static final int SIGNAL_BIT_MOTION_WINDOWS = 19;
    static final int SIGNAL_BIT_CANVAS_FP = 20;
    static final int SIGNAL_BIT_INSTALLED_APPS = 21;
    static final int SIGNAL_BIT_SENSOR_SUMMARY = 22;
    static final int SIGNAL_BIT_CAMERA_SUMMARY = 23;
    static final int SIGNAL_BIT_KEY_ATTESTATION = 24;
    static final int SIGNAL_BIT_FS_TIME = 25;
    static final int SIGNAL_BIT_FS_ID = 26;
    static final int SIGNAL_BIT_DISPLAY_UNIQUE_ID = 27;
    static final int SIGNAL_BIT_SELF_PATH = 28;
    static final int SIGNAL_BIT_LSPOSED_SCOPE = 31;
    static final int SIGNAL_BIT_JAVA_HOOK_ENV = 32;
    static final int SIGNAL_BIT_MAPS_DATA_MODULE = 33;
    static final int SIGNAL_BIT_ACCESSIBILITY = 34;
    static final int SIGNAL_MASK_HIGHEST_BIT = 34;
    static final int SIGNAL_MASK_VERSION = 11;
    static final long SIGNAL_PROVEN_MASK = 33554431L;
    static final long SIGNAL_STAGED_MASK = 23588765696L;
    /**
     * collectionMask uses this as the upper bound, so a requested bit outside it never survives.
     */
    static final long DEFAULT_SIGNAL_MASK = 23622320127L;
    /**
     * collectionMask clears the behavior and optional inventory bits together unless
     * inventoryConsented is true. The installed-apps bit can still be cleared afterwards by the
     * privacy policy.
     */
    static final long BEHAVIOR_SIGNAL_MASK =
            (1L << SIGNAL_BIT_SENSOR_WINDOWS) | (1L << SIGNAL_BIT_MOTION_WINDOWS);
    static final long OPTIONAL_INVENTORY_MASK =
            (1L << SIGNAL_BIT_INSTALLED_APPS) | (1L << SIGNAL_BIT_SENSOR_SUMMARY);

    /**
     * safe() maps null to "" for these identity strings, so the encoders below can write them
     * without null checks.
     */
    final String mediaId;
    final String sdkVersion;
    final String gitCommit;
    final String oaid;
    final String oaidStatus;
    final String installId;
    final String adnId;
    /**
     * nonEmpty() replaces null or "" with the defaults but does not trim. A Builder value of "  "
     * is therefore kept, while the same value read through fromPlatformState becomes the default.
     */
    final String baseUrl;
    final String resolvePath;
    final String enrichPath;
    final String assetPath;
    final String moduleName;
    /**
     * Stored exactly as given. Only toInitBytes narrows it through collectionMask; isSignalEnabled
     * reads the raw value.
     */
    final long signalMask;
    final boolean enabled;
    final boolean resolveEnabled;
    final boolean enrichEnabled;
    final boolean providerTouchEnabled;
    final boolean providerSensorWindowEnabled;
    final boolean providerClickMarkerEnabled;

    private IoniaIdentityConfig(Builder builder) {
        this.mediaId = safe(builder.mediaId);
        this.sdkVersion = safe(builder.sdkVersion);
        this.gitCommit = safe(builder.gitCommit);
        this.oaid = safe(builder.oaid);
        this.oaidStatus = safe(builder.oaidStatus);
        this.installId = safe(builder.installId);
        this.adnId = safe(builder.adnId);
        this.baseUrl = nonEmpty(builder.baseUrl, DEFAULT_BASE_URL);
        this.resolvePath = nonEmpty(builder.resolvePath, DEFAULT_RESOLVE_PATH);
        this.enrichPath = nonEmpty(builder.enrichPath, DEFAULT_ENRICH_PATH);
        this.assetPath = nonEmpty(builder.assetPath, DEFAULT_ASSET_PATH);
        this.moduleName = nonEmpty(builder.moduleName, DEFAULT_MODULE_NAME);
        this.enabled = builder.enabled;
        this.resolveEnabled = builder.resolveEnabled;
        this.enrichEnabled = builder.enrichEnabled;
        this.providerTouchEnabled = builder.providerTouchEnabled;
        this.providerSensorWindowEnabled = builder.providerSensorWindowEnabled;
        this.providerClickMarkerEnabled = builder.providerClickMarkerEnabled;
        this.signalMask = builder.signalMask;
    }

    /**
     * A null state is treated as an empty object. All flags then default to false except
     * sensor-window and click-marker, which default to true, and the mask defaults to
     * DEFAULT_SIGNAL_MASK. mediaId becomes its decimal string, so 42 gives "42". OAID, install id
     * and adn id are not set here and end up as "" until withDeviceIds supplies them.
     */
    public static IoniaIdentityConfig fromPlatformState(long mediaId, JSONObject platformState) {
        JSONObject state = platformState != null ? platformState : new JSONObject();
        return new Builder()
                .enabled(state.optBoolean("enabled", false))
                .resolveEnabled(state.optBoolean("resolve_enabled", false))
                .enrichEnabled(state.optBoolean("enrich_enabled", false))
                .providerTouchEnabled(state.optBoolean("provider_touch_enabled", false))
                .providerSensorWindowEnabled(
                        state.optBoolean("provider_sensor_window_enabled", true))
                .providerClickMarkerEnabled(
                        state.optBoolean("provider_click_marker_enabled", true))
                .baseUrl(configuredString(state, "base_url", DEFAULT_BASE_URL))
                .resolvePath(configuredString(state, "resolve_path", DEFAULT_RESOLVE_PATH))
                .enrichPath(configuredString(state, "enrich_path", DEFAULT_ENRICH_PATH))
                .assetPath(configuredString(state, "asset_path", DEFAULT_ASSET_PATH))
                .moduleName(configuredString(state, "module_name", DEFAULT_MODULE_NAME))
                .signalMask(state.optLong("signal_mask", DEFAULT_SIGNAL_MASK))
                .sdkVersion("5.3.0.0")
                .gitCommit("f3849c2f1")
                .mediaId(String.valueOf(mediaId))
                .build();
    }

    public static final class Builder {
        private String mediaId;
        private String sdkVersion;
        private String gitCommit;
        private String oaid;
        private String oaidStatus;
        private String installId;
        private String adnId;
        private String baseUrl;
        private String resolvePath;
        private String enrichPath;
        private String assetPath;
        private String moduleName;
        /**
         * A builder that never calls signalMask still carries the default mask. Its unset strings
         * stay null and are replaced by the constructor.
         */
        private long signalMask = DEFAULT_SIGNAL_MASK;
        private boolean enabled;
        private boolean resolveEnabled;
        private boolean enrichEnabled;
        private boolean providerTouchEnabled;
        private boolean providerSensorWindowEnabled;
        private boolean providerClickMarkerEnabled;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder sdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder gitCommit(String gitCommit) {
            this.gitCommit = gitCommit;
            return this;
        }

        /**
         * The OAID and its status are set as a pair, so a copy always carries a matching status.
         */
        public Builder oaid(String oaid, String oaidStatus) {
            this.oaid = oaid;
            this.oaidStatus = oaidStatus;
            return this;
        }

        public Builder installId(String installId) {
            this.installId = installId;
            return this;
        }

        public Builder adnId(String adnId) {
            this.adnId = adnId;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder resolveEnabled(boolean resolveEnabled) {
            this.resolveEnabled = resolveEnabled;
            return this;
        }

        public Builder enrichEnabled(boolean enrichEnabled) {
            this.enrichEnabled = enrichEnabled;
            return this;
        }

        public Builder providerTouchEnabled(boolean providerTouchEnabled) {
            this.providerTouchEnabled = providerTouchEnabled;
            return this;
        }

        public Builder providerSensorWindowEnabled(boolean providerSensorWindowEnabled) {
            this.providerSensorWindowEnabled = providerSensorWindowEnabled;
            return this;
        }

        public Builder providerClickMarkerEnabled(boolean providerClickMarkerEnabled) {
            this.providerClickMarkerEnabled = providerClickMarkerEnabled;
            return this;
        }

        public Builder resolvePath(String resolvePath) {
            this.resolvePath = resolvePath;
            return this;
        }

        public Builder enrichPath(String enrichPath) {
            this.enrichPath = enrichPath;
            return this;
        }

        public Builder assetPath(String assetPath) {
            this.assetPath = assetPath;
            return this;
        }

        public Builder moduleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder signalMask(long signalMask) {
            this.signalMask = signalMask;
            return this;
        }

        public IoniaIdentityConfig build() {
            return new IoniaIdentityConfig(this);
        }
    }

    /**
     * The write order is the wire layout and must match the reader on the other side. The mask
     * goes through collectionMask with inventoryConsented false. For example, a config mask with
     * bit 21 set is sent with bit 21 cleared, together with bits 18, 19 and 22.
     */
    public byte[] toInitBytes() {
        return new Codec.Writer()
                .writeStr(mediaId)
                .writeStr(sdkVersion)
                .writeStr(gitCommit)
                .writeU64(collectionMask(signalMask))
                .finish();
    }

    /**
     * Same as the overload below, with an empty round id.
     */
    public byte[] toEnrichInput(int applicationId,
                                int platformType,
                                long advId,
                                byte[] exInfo,
                                String aid,
                                long signalMask) {
        return toEnrichInput(applicationId, platformType, advId, exInfo, aid, signalMask, "");
    }

    /**
     * The leading empty string and the field order form a fixed layout. The mask written is the
     * signalMask argument, not this config's mask. However, OAID gating uses bit 0 of this
     * config's own mask. A null exInfo is written as zero bytes.
     */
    public byte[] toEnrichInput(int applicationId,
                                int platformType,
                                long advId,
                                byte[] exInfo,
                                String aid,
                                long signalMask,
                                String roundIdHex) {
        byte[] ex = exInfo != null ? exInfo : new byte[0];
        // When OAID is not allowed, empty strings are written instead of skipping the two fields.
        // This keeps every later field at the same position for the decoder.
        boolean oaidSignalOn = isSignalEnabled(SIGNAL_BIT_OAID) && AndroidPrivacyPolicy.allowsOaid();
        String submittedOaid = oaidSignalOn ? oaid : "";
        String submittedOaidStatus = oaidSignalOn ? oaidStatus : "";
        return new Codec.Writer()
                .writeStr("")
                .writeU32(applicationId)
                .writeU32(platformType)
                .writeU64(advId)
                .writeStr(submittedOaid)
                .writeStr(submittedOaidStatus)
                .writeStr(installId)
                .writeStr(adnId)
                .writeBytes(ex)
                .writeStr(aid)
                .writeU64(signalMask)
                .writeStr(enrichPath)
                .writeStr(roundIdHex)
                .finish();
    }

    /**
     * Keys are omitted when their value is empty. Because the fields are never null after
     * construction, putNonEmpty in practice only skips "". If put throws, "{}" is returned instead
     * of a partial object.
     */
    public String toResolveJson() {
        JSONObject json = new JSONObject();
        try {
            if (isSignalEnabled(SIGNAL_BIT_OAID) && AndroidPrivacyPolicy.allowsOaid()) {
                putNonEmpty(json, "oaid", oaid);
                putNonEmpty(json, "oaid_status", oaidStatus);
            }
            putNonEmpty(json, "app_install_id", installId);
            putNonEmpty(json, "adn_id", adnId);
            putNonEmpty(json, "ionia_request_path", resolvePath);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    /**
     * Returns a new instance with every other field copied. Null ids become "" through the
     * constructor.
     */
    public IoniaIdentityConfig withDeviceIds(String oaid,
                                             String oaidStatus,
                                             String installId,
                                             String adnId) {
        return new Builder()
                .mediaId(mediaId)
                .sdkVersion(sdkVersion)
                .gitCommit(gitCommit)
                .oaid(oaid, oaidStatus)
                .installId(installId)
                .adnId(adnId)
                .baseUrl(baseUrl)
                .resolvePath(resolvePath)
                .enrichPath(enrichPath)
                .assetPath(assetPath)
                .moduleName(moduleName)
                .enabled(enabled)
                .resolveEnabled(resolveEnabled)
                .enrichEnabled(enrichEnabled)
                .providerTouchEnabled(providerTouchEnabled)
                .providerSensorWindowEnabled(providerSensorWindowEnabled)
                .providerClickMarkerEnabled(providerClickMarkerEnabled)
                .signalMask(signalMask)
                .build();
    }

    /**
     * The new mask is stored unfiltered. Callers that need policy limits must pass it through
     * collectionMask themselves.
     */
    public IoniaIdentityConfig withSignalMask(long signalMask) {
        return new Builder()
                .mediaId(mediaId)
                .sdkVersion(sdkVersion)
                .gitCommit(gitCommit)
                .oaid(oaid, oaidStatus)
                .installId(installId)
                .adnId(adnId)
                .baseUrl(baseUrl)
                .resolvePath(resolvePath)
                .enrichPath(enrichPath)
                .assetPath(assetPath)
                .moduleName(moduleName)
                .enabled(enabled)
                .resolveEnabled(resolveEnabled)
                .enrichEnabled(enrichEnabled)
                .providerTouchEnabled(providerTouchEnabled)
                .providerSensorWindowEnabled(providerSensorWindowEnabled)
                .providerClickMarkerEnabled(providerClickMarkerEnabled)
                .signalMask(signalMask)
                .build();
    }

    /**
     * For example, a mask of 0b101 with bit 2 gives (5 >>> 2) & 1 = 1, so the result is true. The
     * shift distance on a long uses only its low six bits, so a bit of 64 tests bit 0.
     */
    public boolean isSignalEnabled(int bit) {
        return ((signalMask >>> bit) & 1L) == 1L;
    }

    public static long collectionMask(long requestedMask) {
        return collectionMask(requestedMask, false);
    }

    /**
     * Every step only clears bits with AND, so their order does not change the result. For
     * example, with inventoryConsented true and sensors disallowed, bits 18 and 22 are still
     * cleared, while bit 19 survives if the default mask holds it.
     */
    public static long collectionMask(long requestedMask, boolean inventoryConsented) {
        long mask = requestedMask & DEFAULT_SIGNAL_MASK;
        if (!inventoryConsented) {
            mask &= ~(BEHAVIOR_SIGNAL_MASK | OPTIONAL_INVENTORY_MASK);
        }
        if (!AndroidPrivacyPolicy.allowsInstalledApps()) {
            mask &= ~(1L << SIGNAL_BIT_INSTALLED_APPS);
        }
        if (!AndroidPrivacyPolicy.allowsOaid()) {
            mask &= ~(1L << SIGNAL_BIT_OAID);
        }
        if (!AndroidPrivacyPolicy.allowsAndroidId()) {
            mask &= ~(1L << SIGNAL_BIT_ANDROID_ID);
        }
        if (!AndroidPrivacyPolicy.allowsSensor()) {
            mask &= ~((1L << SIGNAL_BIT_SENSOR_WINDOWS) | (1L << SIGNAL_BIT_SENSOR_SUMMARY));
        }
        return mask;
    }

    /**
     * Whitespace-only values count as missing. A non-blank value is returned untrimmed.
     */
    private static String configuredString(JSONObject state, String key, String fallback) {
        String value = state.optString(key, fallback);
        return value == null || value.trim().length() == 0 ? fallback : value;
    }

    private static String nonEmpty(String value, String fallback) {
        return value == null || value.length() == 0 ? fallback : value;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Skips null and "", so absent identifiers produce no key rather than an empty one.
     */
    private static void putNonEmpty(JSONObject json, String key, String value)
            throws JSONException {
        if (value != null && value.length() != 0) {
            json.put(key, value);
        }
    }
}
