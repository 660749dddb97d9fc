// Stand-in for the outside ad SDK's fullscreen video ad (obfuscated naming scheme); it is the
// readable scheme's csjsdk.FullScreenVideoAd.
package n1;

import android.content.Context;

import csjsdk.AdSlot;
import csjsdk.FullScreenVideoAd;

public final class g0_2 extends FullScreenVideoAd {
    g0_2(Context context, AdSlot slot) {
        super(context, slot);
    }
}
