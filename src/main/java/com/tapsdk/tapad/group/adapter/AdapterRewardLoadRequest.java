/*
 * Load parameters for a reward ad: the common request, accepted image size and self-render flag go
 * to AdapterImageLoadRequest, while the reward amount, name, user id and extra are held here,
 * immutable once built.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterRewardLoadRequest extends AdapterImageLoadRequest {
    private final int rewardAmount;
    private final String rewardName;
    private final String userId;
    private final String rewardExtra;

    public AdapterRewardLoadRequest(AdapterLoadRequest common, int acceptedImageWidthPx, int acceptedImageHeightPx,
                                    int screenType, boolean selfRendered, int rewardAmount, String rewardName,
                                    String userId, String rewardExtra) {
        super(common, acceptedImageWidthPx, acceptedImageHeightPx, selfRendered);
        // Reward values are stored as given; nothing checks the amount's range or the strings for
        // null or empty.
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
        this.userId = userId;
        this.rewardExtra = rewardExtra;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getUserId() {
        return userId;
    }

    public String getRewardExtra() {
        return rewardExtra;
    }
}
