/*
 * Gives "core" its domain id and picks an ARM ABI for ahead-of-time code. When the running
 * process's bitness is known, the ABI picked matches it. Any other module name maps to
 * DOMAIN_NONE.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * Maps module names and process ABIs to AOT domains.
 */
public final class CoreModuleSelector {

    private static final String ABI_ARM64_V8A = "arm64-v8a";
    private static final String ABI_ARMEABI_V7A = "armeabi-v7a";

    /** AOT domain ids. */
    public static final int DOMAIN_NONE = 0;
    public static final int DOMAIN_CORE = 3;


    public static final String CORE_MODULE_NAME = "core";

    // Entry path of the Core WASM module.
    public static final String WASM_ENTRY = "core/module.wasm";

    /** Maps a module to its AOT domain; unknown modules map to DOMAIN_NONE. */
    public static int domainForModuleName(String moduleName) {
        // The constant is the receiver, so a null module name maps to DOMAIN_NONE.
        if (CORE_MODULE_NAME.equals(moduleName)) return DOMAIN_CORE;
        return DOMAIN_NONE;
    }

    /** No AOT entry is provided for any ABI. */
    public static String aotEntryForAbi(String abi) { return null; }

    public static String preferredProcessAotAbi(String[] supportedAbis) {
        return preferredProcessAotAbi(supportedAbis, isCurrentProcess64Bit());
    }

    /**
     * Known bitness allows exactly one ABI: true gives arm64-v8a and false gives armeabi-v7a, or
     * null if that ABI is not listed. Null bitness takes the first ARM ABI in list order. Example:
     * {"x86_64","armeabi-v7a","arm64-v8a"} with null gives armeabi-v7a.
     */
    public static String preferredProcessAotAbi(String[] supportedAbis, Boolean current64Bit) {
        if (supportedAbis == null) return null;
        if (Boolean.TRUE.equals(current64Bit)) {
            return containsAbi(supportedAbis, ABI_ARM64_V8A) ? ABI_ARM64_V8A : null;
        }
        if (Boolean.FALSE.equals(current64Bit)) {
            return containsAbi(supportedAbis, ABI_ARMEABI_V7A) ? ABI_ARMEABI_V7A : null;
        }
        for (String abi : supportedAbis) {
            if (isSupportedAotAbi(abi)) return abi;
        }
        return null;
    }

    private static Boolean isCurrentProcess64Bit() {
        // The primitive result is autoboxed, so the one-argument overload never passes null; the
        // list-order fallback is reachable only through the two-argument overload.
        return android.os.Process.is64Bit();
    }

    private static boolean isSupportedAotAbi(String abi) {
        return ABI_ARM64_V8A.equals(abi) || ABI_ARMEABI_V7A.equals(abi);
    }

    private static boolean containsAbi(String[] supportedAbis, String expectedAbi) {
        if (supportedAbis == null || expectedAbi == null) return false;
        for (String abi : supportedAbis) if (expectedAbi.equals(abi)) return true;
        return false;
    }

    private CoreModuleSelector() {
    }
}
