/*
 * Initializes the CSJ ad SDK for the adapter layer and exposes static descriptors of the adapter.
 * initialize stops if a stored app id differs from the configured media id. Otherwise it turns the
 * host config into an AdSdkConfig: a bitmask of download networks becomes an array of SDK network
 * codes, and a privacy controller answers each SDK permission query from the host config. After
 * TTAdSdk.init, TTAdSdk.start reports the outcome, which is kept in the shared initSuccess flag
 * that the feed loader checks before loading. updateGlobalSettings later pushes only the data
 * field.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.adapter.AdapterLocation;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import csjsdk.AdSdkConfig;
import csjsdk.SdkPrivacyCallback;
import csjsdk.TtLocation;

import csjmediation.DefaultMediationPrivacyConfig;
import csjmediation.MediationPrivacyConfig;

/**
 * 穿山甲 SDK 初始化，通过 AdapterInitializer 进行
 */
@SuppressWarnings("unused")
public class TapCSJManagerHolder implements AdapterInitializer {
    /**
     * Returned as-is by dirichletPinnedPartnerVersion.
     */
    private static final String SUPPORTED_CSJ_VERSION = "7.7.1.4";
    private static final int MIN_SUPPORTED_SDK_INT = 24;
    /**
     * Set only inside the start callback. TapCSJNativeFeedAdLoader fails with 9999 while it is
     * false, so feed ads cannot load before start succeeds or after it fails.
     */
    static AtomicBoolean initSuccess = new AtomicBoolean(false);

    public static String dirichletActualPartnerVersion() {
        // Asks the running SDK for its version instead of returning the pinned constant.
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    public static boolean dirichletPlatformSupported() {
        // Reports unsupported on devices whose memory page size is 16384 bytes (16 KB pages), and
        // supported for any other page size.
        return Os.sysconf(OsConstants._SC_PAGE_SIZE) != 16384;
    }

    public static int dirichletCapabilityMask() {
        // A fixed mask with the low six bits set.
        return 63;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static String dirichletPinnedPartnerVersion() {
        return SUPPORTED_CSJ_VERSION;
    }

    @Override
    public void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback) {
        String appId = Utils.getAppId();
        // An empty or null stored app id passes. A different non-empty one fails with -1, and the
        // message carries the old id. config.getMediaId() must not be null here, because equals is
        // called on it.
        if (!TextUtils.isEmpty(appId) && !config.getMediaId().equals(appId)) {
            Log.e("DirichletAD", "有历史非Dirichlet聚合穿山甲appId，请迁移");
            callback.onFailure(-1, "有历史非Dirichlet聚合穿山甲appId，请迁移, 历史old app_id:" + appId);
            return;
        }
        List<Integer> netWorks = new ArrayList<>();
        int directDownloadNetworkType = config.getDirectDownloadNetworkType();
        // Each mask bit maps to an SDK network code, checked in bit order: 1→1, 2→4, 4→2, 8→3,
        // 16→5, 32→6. For example, mask 5 (bits 1 and 4) yields [1, 2], and mask 3 yields [1, 4].
        if ((directDownloadNetworkType & 1) != 0) {
            netWorks.add(1);
        }
        if ((directDownloadNetworkType & 2) != 0) {
            netWorks.add(4);
        }
        if ((directDownloadNetworkType & 4) != 0) {
            netWorks.add(2);
        }
        if ((directDownloadNetworkType & 8) != 0) {
            netWorks.add(3);
        }
        if ((directDownloadNetworkType & 16) != 0) {
            netWorks.add(5);
        }
        if ((directDownloadNetworkType & 32) != 0) {
            netWorks.add(6);
        }
        // The array always has at least one slot so the fallback below can fill it. For example,
        // mask 0, or a mask with only bits above 32, gives [4].
        int[] ints = new int[!netWorks.isEmpty() ? netWorks.size() : 1];
        for (int i = 0; i < netWorks.size(); i++) {
            ints[i] = netWorks.get(i);
        }
        if (netWorks.isEmpty()) {
            // 未配置时使用默认值 4
            ints[0] = 4;
        }
        // Apart from the network array and the privacy controller, each builder field is copied
        // directly from the host config.
        AdSdkConfig finalConfig = new AdSdkConfig.AdSdkConfigBuilder()
            .appId(config.getMediaId())
            .appName(config.getMediaName())
            .themeStatus(config.getTheme())
            .allowShowNotify(config.isAllowShowNotify())
            .debug(config.isDebug())
            .data(config.getData())
            .directDownloadNetworkType(ints)
            .supportMultiProcess(config.isSupportMultiProcess())
            .customController(new SdkPrivacyCallback() {
                @Override
                public boolean alist() {
                    return config.isCanGetInstallList();
                }

                @Override
                public String getAndroidId() {
                    // Always gives the SDK an empty Android ID. Whether the SDK may use the ID is
                    // answered separately by isCanUseAndroidId.
                    return "";
                }

                @Override
                public String getDevImei() {
                    return config.getImei();
                }

                @Override
                public String getDevOaid() {
                    return config.getOaid();
                }

                @Override
                public String getMacAddress() {
                    // The MAC address depends on the coarse WiFi/location flag. When it is
                    // allowed, the SdkPrivacyCallback superclass default supplies the address;
                    // otherwise an empty string is returned.
                    return config.isCanUseCoarseWifiLocation() ? super.getMacAddress() : "";
                }

                @Override
                public MediationPrivacyConfig getMediationPrivacyConfig() {
                    // Mediation privacy uses no custom app list. It gives the configured IMEI as a
                    // one-element list when that IMEI is non-empty. Both personalization answers
                    // come from the one host setting, so isLimitPersonalAds and
                    // isProgrammaticRecommend are always opposite.
                    return new DefaultMediationPrivacyConfig() {
                        @Override
                        public List<String> getCustomAppList() {
                            return Collections.emptyList();
                        }

                        @Override
                        public List<String> getCustomDevImeis() {
                            String devImei = config.getImei();
                            return TextUtils.isEmpty(devImei) ? Collections.<String>emptyList() : Collections.singletonList(devImei);
                        }

                        @Override
                        public boolean isLimitPersonalAds() {
                            return !config.isPersonalizedAdEnabled();
                        }

                        @Override
                        public boolean isProgrammaticRecommend() {
                            return config.isPersonalizedAdEnabled();
                        }
                    };
                }

                @Override
                public TtLocation getTTLocation() {
                    // A location is returned only when coarse WiFi/location use is allowed and the
                    // host supplies a location; otherwise the result is null.
                    if (!config.isCanUseCoarseWifiLocation()) {
                        return null;
                    }

                    final AdapterLocation location = config.getLocation();
                    if (location == null) {
                        return null;
                    }

                    // Delegates to the captured AdapterLocation on each call instead of copying
                    // its coordinates.
                    return new TtLocation() {
                        @Override
                        public double getLatitude() {
                            return location.getLatitude();
                        }

                        @Override
                        public double getLongitude() {
                            return location.getLongitude();
                        }
                    };
                }

                @Override
                public boolean isCanUseAndroidId() {
                    return config.isCanUseAndroidId();
                }


                @Override
                public boolean isCanUseLocation() {
                    return config.isCanUseCoarseWifiLocation();
                }

                @Override
                public boolean isCanUsePermissionRecordAudio() {
                    return config.isCanUseRecordAudio();
                }

                @Override
                public boolean isCanUsePhoneState() {
                    return config.isCanUsePhoneState();
                }

                @Override
                public boolean isCanUseWifiState() {
                    // Location, WiFi state and the MAC address all follow the same coarse
                    // WiFi/location flag.
                    return config.isCanUseCoarseWifiLocation();
                }

                @Override
                public boolean isCanUseWriteExternal() {
                    return config.isCanUseWriteExternal();
                }

                @Override
                public Map<String, Object> userPrivacyConfig() {
                    Map<String, Object> customMap = new HashMap< >();
                    // 额外的穿山甲隐私字段设置
                    customMap.put("mcod", "0");
                    // 是否允许SDK主动使用传感器信息
                    customMap.put("motion_info", config.isCanUseSensor() ? "1" : "0");
                    // A new map is built on each call, and sensor permission is sent as the string
                    // "1" or "0".
                    return customMap;
                }
            })
            .build();
        // init must run before start. start's callback is the only place that writes initSuccess,
        // and on failure it relays the SDK's own code and message.
        TTAdSdk.init(context, finalConfig);
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void fail(int code, String message) {
                // Also cleared on failure, so a failed re-initialization turns off loading that an
                // earlier success had enabled.
                initSuccess.set(false);
                callback.onFailure(code, message);
            }

            @Override
            public void success() {
                initSuccess.set(true);
                callback.onSuccess();
            }
        });
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String requestId, String placementId) {
        // The update config carries only the data field. requestId and placementId are not used.
        AdSdkConfig newConfig = new AdSdkConfig.AdSdkConfigBuilder()
                .data(config.getData())
                .build();
        TTAdSdk.updateAdConfig(newConfig);
    }
}
