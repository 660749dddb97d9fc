// Stand-in for the outside ad SDK's ad request (obfuscated naming scheme): csjsdk.AdSlot plus
// the express size and the reward a reward ad grants.
package n1;

import csjsdk.AdSlot;

/**
 * Builds the request slot through b_3; in this stub the builder ignores the arguments of t, j and
 * v, and turns a null placement or reward name into an empty string.
 */
public class b_2 extends AdSlot {
    float expressWidthDp;
    float expressHeightDp;
    int rewardAmount;
    String rewardName = "";

    public static final class b_3 {
        private final b_2 slot = new b_2();

        public b_3 g(String placementId) {
            slot.placementId = placementId == null ? "" : placementId;
            return this;
        }

        public b_3 i(float widthDp, float heightDp) {
            slot.expressWidthDp = widthDp;
            slot.expressHeightDp = heightDp;
            return this;
        }

        public b_3 t(boolean supportDeepLink) {
            return this;
        }

        public b_3 b(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public b_3 d(v_2 loadType) {
            slot.preload = loadType == v_2.PRELOAD;
            return this;
        }

        public b_3 l(int imageWidth, int imageHeight) {
            slot.acceptedWidth = imageWidth;
            slot.acceptedHeight = imageHeight;
            return this;
        }

        public b_3 r(int rewardAmount) {
            slot.rewardAmount = rewardAmount;
            return this;
        }

        public b_3 s(String rewardName) {
            slot.rewardName = rewardName == null ? "" : rewardName;
            return this;
        }

        public b_3 j(String extra) {
            return this;
        }

        public b_3 v(String userId) {
            return this;
        }

        public b_2 a() {
            return slot;
        }
    }
}
