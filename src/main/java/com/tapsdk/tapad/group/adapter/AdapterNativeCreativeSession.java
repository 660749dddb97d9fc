package com.tapsdk.tapad.group.adapter;

import java.util.List;

/** The creative fields a core-drawn (native) presentation needs from the provider's ad. */
public interface AdapterNativeCreativeSession extends AdapterAdSession {
    List<AdapterNativeImage> getImages();

    AdapterAppComplianceInfo getComplianceInfo();

    String getTitle();

    String getDescription();

    String getIconUrl();

    int getImageMode();

    int getInteractionType();

    long getApkSizeBytes();

    default boolean supportsVideoMuteControl() {
        return false;
    }

    default long getDurationMillis() {
        return 0L;
    }
}
