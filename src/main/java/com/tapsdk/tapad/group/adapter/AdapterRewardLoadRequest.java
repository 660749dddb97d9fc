package com.tapsdk.tapad.group.adapter;

public final class AdapterRewardLoadRequest {
    private final AdapterLoadRequest common;
    private final int acceptedImageWidthPx;
    private final int acceptedImageHeightPx;
    private final boolean selfRendered;
    private final int rewardAmount;
    private final String rewardName;
    private final String userId;
    private final String rewardExtra;

    public AdapterRewardLoadRequest(AdapterLoadRequest common, int acceptedImageWidthPx, int acceptedImageHeightPx,
                                    int screenType, boolean selfRendered, int rewardAmount, String rewardName,
                                    String userId, String rewardExtra) {
        this.common = common;
        this.acceptedImageWidthPx = acceptedImageWidthPx;
        this.acceptedImageHeightPx = acceptedImageHeightPx;
        this.selfRendered = selfRendered;
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
        this.userId = userId;
        this.rewardExtra = rewardExtra;
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public int getAcceptedImageWidthPx() {
        return acceptedImageWidthPx;
    }

    public int getAcceptedImageHeightPx() {
        return acceptedImageHeightPx;
    }

    public boolean isSelfRendered() {
        return selfRendered;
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
