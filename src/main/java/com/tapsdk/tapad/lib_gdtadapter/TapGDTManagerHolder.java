/*
 * Declares the GDT adapter's facts for mediation and its initializer. The static methods give the
 * GDT SDK version that is actually running, a fixed pinned version, the capability mask and fixed
 * rule values. Initialization reports success at once.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.comm.managers.status.SDKStatus;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;

/** The GDT adapter's initializer; the banner SDK needs no start of its own. */
public class TapGDTManagerHolder implements AdapterInitializer {
    /**
     * The pinned version that dirichletPinnedPartnerVersion returns; it is fixed here, not read
     * from the SDK.
     */
    private static final String SUPPORTED_GDT_VERSION = "4.640.1510";

    /**
     * Read from the linked GDT SDK at call time, so it can differ from the pinned version above.
     */
    public static String dirichletActualPartnerVersion() {
        return SDKStatus.getSDKVersion();
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }

    /** Banner only. */
    public static int dirichletCapabilityMask() {
        return 1;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_GDT_VERSION;
    }

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        // Succeeds without touching the context or config, so mediation can go straight on to
        // banner loads.
        callback.onSuccess();
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String globalKey, String globalValue) {
    }
}
