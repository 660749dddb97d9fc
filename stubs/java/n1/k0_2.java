// Stand-in for the outside ad SDK's feed interaction (obfuscated naming scheme): a listener typed
// with this scheme, fed through NativeFeedInteraction's listener.
package n1;

import android.view.View;

public interface k0_2 extends NativeFeedInteraction {
    interface a_2 extends NativeFeedInteraction.NativeFeedInteractionListener {
        void onAdClicked(View view, k0_2 ad);

        void onAdCreativeClick(View view, k0_2 ad);

        void onAdShow(k0_2 ad);

        @Override
        default void onAdClicked(View view, NativeFeedInteraction ad) {
            onAdClicked(view, (k0_2) ad);
        }

        @Override
        default void onAdCreativeClick(View view, NativeFeedInteraction ad) {
            onAdCreativeClick(view, (k0_2) ad);
        }

        @Override
        default void onAdShow(NativeFeedInteraction ad) {
            onAdShow((k0_2) ad);
        }
    }
}
