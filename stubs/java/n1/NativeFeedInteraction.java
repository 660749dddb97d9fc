// Stand-in for the outside ad SDK's feed interaction (readable naming scheme): a feed ad's show
// and click events.
package n1;

import android.view.View;

public interface NativeFeedInteraction {
    interface NativeFeedInteractionListener {
        void onAdClicked(View view, NativeFeedInteraction ad);

        void onAdCreativeClick(View view, NativeFeedInteraction ad);

        void onAdShow(NativeFeedInteraction ad);
    }
}
