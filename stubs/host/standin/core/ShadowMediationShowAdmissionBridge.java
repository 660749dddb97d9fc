/*
 * Stand-in for the ad SDK's native core: show-lease admission (natives of
 * group.ads.MediationShowAdmissionBridge). A transfer stages one lease until its wall-clock
 * expiry; a claim admits (1) one show of a live lease whose ad is still valid (caller bound) on a
 * host that is present, and refuses anything else with -1001.
 */
package standin.core;

import com.tapsdk.tapad.group.ads.MediationShowAdmissionBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = MediationShowAdmissionBridge.class, isInAndroidSdk = false)
public class ShadowMediationShowAdmissionBridge {
    private static final int HOST_PRESENT = 1;
    private static final AtomicLong TOKENS = new AtomicLong();
    /** Lease token to its expiry; a claimed lease's expiry is negative. */
    private static final Map<Long, Long> LEASES = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeStageTransfer(long leaseToken, byte[] bytes, long expiresAtWallMs, int transferKind) {
        long token = TOKENS.incrementAndGet();
        LEASES.put(token, expiresAtWallMs);
        return token;
    }

    @Implementation
    protected static int nativeClaim(long leaseToken, int routeKind, int hostFacts, boolean callerBound) {
        if (!nativeIsReady(leaseToken, routeKind, callerBound) || (hostFacts & HOST_PRESENT) == 0) {
            return -1001;
        }
        LEASES.put(leaseToken, -1L);
        return 1;
    }

    @Implementation
    protected static boolean nativeIsReady(long leaseToken, int routeKind, boolean callerBound) {
        Long expiry = LEASES.get(leaseToken);
        return callerBound && expiry != null && expiry > System.currentTimeMillis();
    }

    @Implementation
    protected static boolean nativeRelease(long leaseToken) {
        return LEASES.remove(leaseToken) != null;
    }
}
