package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.runtime.ShowHostFacts;

/**
 * The Java side of native show-lease admission. A token of 0 means no lease. Every native call is
 * wrapped, so any Throwable, including link errors, reads as not claimed, not ready, or 0.
 */
public final class MediationShowAdmissionBridge {

    private MediationShowAdmissionBridge() {
    }

    private static native int nativeClaim(long leaseToken, int routeKind, int hostFacts, boolean callerBound);

    private static native boolean nativeIsReady(long leaseToken, int routeKind, boolean callerBound);

    private static native boolean nativeRelease(long leaseToken);

    private static native long nativeStageTransfer(long leaseToken, byte[] bytes, long expiresAtWallMs, int transferKind);

    public static void bindTransferred(DirichletAd ad, long token, int routeKind) {
        // On failure the token is released natively before throwing, so no lease stays held
        // without an ad to own it.
        if (ad == null || token == 0L || !ad.installMediationShowLease(token, routeKind)) {
            releaseNative(token);
            throw new IllegalStateException("mediation show lease bind failed");
        }
    }

    public static boolean claimFullscreen(
            DirichletAd ad,
            int routeKind,
            Activity activity,
            boolean callerBound
    ) {
        if (ad == null) {
            return false;
        }
        return claim(ad, routeKind, ShowHostFacts.forFullscreen(activity, false), callerBound);
    }

    public static boolean claimInline(DirichletAd ad, int routeKind, View view, boolean callerBound) {
        if (ad == null) {
            return false;
        }

        return claim(ad, routeKind, ShowHostFacts.forInlinePreparation(view), callerBound);
    }

    public static boolean claimProviderRender(DirichletAd ad, int routeKind, boolean callerBound) {
        if (ad == null) {
            return false;
        }

        return claim(ad, routeKind, ShowHostFacts.forProviderPreparation(callerBound), callerBound);
    }

    public static void release(DirichletAd ad) {
        if (ad == null) {
            return;
        }
        // clearMediationShowLease hands back the token. A result of 0 skips the native release.
        releaseNative(ad.clearMediationShowLease());
    }

    /**
     * Returns 0 for invalid arguments or a native failure, and callers read 0 as no transfer.
     * routeKind is passed as the transfer kind.
     */
    public static long stageTransfer(long leaseToken, byte[] bytes, long expiresAtWallMs, int routeKind) {
        if (leaseToken == 0L || bytes == null || expiresAtWallMs <= 0L) {
            return 0L;
        }
        try {
            return nativeStageTransfer(leaseToken, bytes, expiresAtWallMs, routeKind);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    public static boolean isReady(DirichletAd ad, int routeKind, boolean callerBound) {
        // Only a caller-bound query can be ready, so the native call always receives true.
        if (ad == null || !callerBound) {
            return false;
        }
        final long token = ad.mediationShowLeaseToken();
        if (token == 0L) {
            return false;
        }
        try {
            return nativeIsReady(token, routeKind, true);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean claim(DirichletAd ad, int routeKind, int hostFacts, boolean callerBound) {
        final long token = ad.mediationShowLeaseToken();
        if (token == 0L) {
            return false;
        }
        try {
            // Only a native result of 1 counts as admission.
            return nativeClaim(token, routeKind, hostFacts, callerBound) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void releaseNative(long token) {
        if (token == 0L) {
            return;
        }
        try {
            nativeRelease(token);
        } catch (Throwable ignored) {
        }
    }
}
