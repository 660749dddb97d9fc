/*
 * Stand-in for the ad SDK's native core (the native of FallbackTerminalSettlement) under the
 * Robolectric host: settles a fallback presentation from its fault capsule (the display spec) and
 * its terminal reason: closed settles CLOSED, destroyed DESTROYED, anything else or a capsule that
 * is no spec FAILED. Switched on in robolectric.properties.
 */
package standin.core.instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.tapsdk.tapad.internal.runtime.plugin.stub.FallbackTerminalSettlement", isInAndroidSdk = false)
public class ShadowFallbackTerminalSettlement {
    @Implementation
    protected static int nativeSettle(byte[] faultCapsule, int terminalReason) {
        if (ShadowFallbackPresentationRuntime.spec(faultCapsule) == null) {
            return 2;
        }
        return terminalReason == 1 ? 1 : terminalReason == 6 ? 3 : 2;
    }
}
