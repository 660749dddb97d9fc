/*
 * Probes each network by reflection and records the result as a Capability, which toFact converts
 * into the fact the native registry consumes. detect runs three stages: it loads the holder class,
 * reads the partner version, then reads the remaining static methods together. The first stage
 * that fails decides the unavailable reason, and an empty reason means available.
 */
package com.tapsdk.tapad.group.config;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.DirichletSdk;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds which networks' adapters and outside SDKs the app ships. A network's adapter lives in
 * "com.tapsdk.tapad.lib_" + lower-case name + "adapter" with its initializer "Tap" + name +
 * "ManagerHolder", whose static dirichlet* methods describe it; the outside SDK counts as present
 * when the holder can read its version.
 */
public final class AdNetworkCapabilityDetector {
    private AdNetworkCapabilityDetector() {
    }

    public static String getAdapterPackageName(AdNetworkType networkType) {
        // The own network ("TapADN", holder TapTapADNManagerHolder) keeps its adapter in lib_tapadadapter.
        return "com.tapsdk.tapad.lib_" + (networkType == AdNetworkType.AD_TAPADN ? "tapad"
                : networkType.getName().toLowerCase(Locale.US)) + "adapter";
    }

    static String managerHolderClassName(AdNetworkType networkType) {
        // The name keeps its case here but is lower-cased in the package: a network named Foo
        // gives com.tapsdk.tapad.lib_fooadapter.TapFooManagerHolder.
        return getAdapterPackageName(networkType) + ".Tap" + networkType.getName() + "ManagerHolder";
    }

    public static Map<AdNetworkType, Capability> detectAll() {
        // LinkedHashMap keeps the enum's declaration order, so callers see networks in a fixed
        // order.
        Map<AdNetworkType, Capability> capabilities = new LinkedHashMap<>();
        for (AdNetworkType type : AdNetworkType.values()) {
            // AD_UNKOWN is skipped and never appears in the map.
            if (type != AdNetworkType.AD_UNKOWN) {
                capabilities.put(type, detect(type));
            }
        }
        return capabilities;
    }

    static Capability detect(AdNetworkType type) {
        Class<?> holder;
        try {
            // Throwable is caught because a missing or broken class can surface as
            // ClassNotFoundException or as a LinkageError such as NoClassDefFoundError; either way
            // the network counts as having no adapter.
            holder = Class.forName(managerHolderClassName(type));
        } catch (Throwable absent) {
            return new Capability(type, false, false, "", "", "", 0, 0, 0, false, "adapter_absent");
        }
        String actual;
        try {
            // Any failure here, including a missing method, leaves actual null, which counts the
            // outside SDK as absent.
            actual = String.valueOf(call(holder, "dirichletActualPartnerVersion"));
        } catch (Throwable absent) {
            actual = null;
        }
        try {
            // Unboxing a null or non-Boolean result throws and lands in the adapter_invalid
            // branch, as does any later missing or failing method.
            boolean supported = (Boolean) call(holder, "dirichletPlatformSupported");
            // Reasons are chosen in order: sdk_absent when no version was read, otherwise
            // platform_unsupported when the holder says so, otherwise empty. For example, a
            // version that was read plus supported false gives platform_unsupported.
            return new Capability(type, true, actual != null, DirichletSdk.getVersionName(),
                    actual == null ? "" : actual, String.valueOf(call(holder, "dirichletPinnedPartnerVersion")),
                    (Integer) call(holder, "dirichletCapabilityMask"),
                    (Integer) call(holder, "dirichletPartnerVersionRule"),
                    (Integer) call(holder, "dirichletAdapterVersionRule"), supported,
                    actual == null ? "sdk_absent" : supported ? "" : "platform_unsupported");
        } catch (Throwable broken) {
            // The adapter still counts as present; the version read earlier is kept, the other
            // values are zeroed or emptied, and platformSupported is false.
            return new Capability(type, true, actual != null, DirichletSdk.getVersionName(),
                    actual == null ? "" : actual, "", 0, 0, 0, false, "adapter_invalid");
        }
    }

    /**
     * getMethod finds only public methods, and invoke with a null target works only for static
     * ones; an instance method throws and marks the adapter invalid.
     */
    private static Object call(Class<?> holder, String name) throws Exception {
        Method method = holder.getMethod(name);
        return method.invoke(null);
    }

    public static final class Capability {
        private final AdNetworkType networkType;
        private final boolean adapterPresent;
        private final boolean sdkPresent;
        private final String adapterVersion;
        private final String actualPartnerVersion;
        private final String pinnedPartnerVersion;
        private final int capabilityMask;
        private final int partnerVersionRule;
        private final int adapterVersionRule;
        private final boolean platformSupported;
        private final String unavailableReason;

        Capability(AdNetworkType networkType, boolean adapterPresent, boolean sdkPresent, String adapterVersion,
                   String actualPartnerVersion, String pinnedPartnerVersion, int capabilityMask,
                   int partnerVersionRule, int adapterVersionRule, boolean platformSupported,
                   String unavailableReason) {
            this.networkType = networkType;
            this.adapterPresent = adapterPresent;
            this.sdkPresent = sdkPresent;
            this.adapterVersion = adapterVersion;
            this.actualPartnerVersion = actualPartnerVersion;
            this.pinnedPartnerVersion = pinnedPartnerVersion;
            this.capabilityMask = capabilityMask;
            this.partnerVersionRule = partnerVersionRule;
            this.adapterVersionRule = adapterVersionRule;
            this.platformSupported = platformSupported;
            this.unavailableReason = unavailableReason;
        }

        public AdNetworkType getNetworkType() {
            return networkType;
        }

        public boolean isAdapterPresent() {
            return adapterPresent;
        }

        public boolean isSdkPresent() {
            return sdkPresent;
        }

        public String getAdapterVersion() {
            return adapterVersion;
        }

        public String getActualPartnerVersion() {
            return actualPartnerVersion;
        }

        /**
         * A Capability is available only when no reason was recorded, so each failure path in
         * detect sets a non-empty reason.
         */
        public boolean isAvailable() {
            return unavailableReason.isEmpty();
        }

        public String getUnavailableReason() {
            return unavailableReason;
        }

        /**
         * The network crosses to the native side as its numeric value.
         */
        AdapterRegistryNativeBridge.Fact toFact() {
            return new AdapterRegistryNativeBridge.Fact(networkType.getValue(), capabilityMask, partnerVersionRule,
                    adapterVersionRule, platformSupported, sdkPresent, pinnedPartnerVersion, actualPartnerVersion,
                    adapterVersion);
        }
    }
}
