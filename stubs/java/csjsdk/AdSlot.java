// Stand-in for the outside ad SDK's ad request ("slot", readable naming scheme): the placement,
// how many ads, the accepted size in px and whether it is a preload.
package csjsdk;

public class AdSlot {
    protected String placementId = "";
    protected int adCount = 1;
    protected int acceptedWidth;
    protected int acceptedHeight;
    protected boolean preload;

    public String getPlacementId() {
        return placementId;
    }

    public int getAdCount() {
        return adCount;
    }

    public static final class AdSlotBuilder {
        private final AdSlot slot = new AdSlot();

        public AdSlotBuilder placementId(String placementId) {
            slot.placementId = placementId == null ? "" : placementId;
            return this;
        }

        public AdSlotBuilder adCount(int adCount) {
            slot.adCount = adCount;
            return this;
        }

        public AdSlotBuilder acceptedSize(int width, int height) {
            slot.acceptedWidth = width;
            slot.acceptedHeight = height;
            return this;
        }

        public AdSlotBuilder adLoadType(AdLoadType type) {
            slot.preload = type == AdLoadType.PRELOAD;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
