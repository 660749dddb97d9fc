// Stand-in for the outside ad SDK's feed interaction (readable naming scheme): a listener typed
// with this scheme, fed through the n1 listener.
package csjsdk;

import android.view.View;

public interface NativeFeedInteraction extends n1.NativeFeedInteraction {
    interface NativeFeedInteractionListener extends n1.NativeFeedInteraction.NativeFeedInteractionListener {
        void onAdClicked(View view, NativeFeedInteraction ad);

        void onAdCreativeClick(View view, NativeFeedInteraction ad);

        void onAdShow(NativeFeedInteraction ad);

        @Override
        default void onAdClicked(View view, n1.NativeFeedInteraction ad) {
            onAdClicked(view, (NativeFeedInteraction) ad);
        }

        @Override
        default void onAdCreativeClick(View view, n1.NativeFeedInteraction ad) {
            onAdCreativeClick(view, (NativeFeedInteraction) ad);
        }

        @Override
        default void onAdShow(n1.NativeFeedInteraction ad) {
            onAdShow((NativeFeedInteraction) ad);
        }
    }
}
