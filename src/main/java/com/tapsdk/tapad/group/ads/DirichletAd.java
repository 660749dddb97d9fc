package com.tapsdk.tapad.group.ads;

import java.util.Map;

/**
 * One ad a mediation load produced: its track and request ids, the prices the scheduler settled
 * it at, and the show lease the scheduler transferred with it (0 = none).
 */
public abstract class DirichletAd {
    private volatile String trackId = "";
    private volatile String requestId = "";
    private volatile long firstPrice;
    private volatile long secondPrice;
    private volatile long originalPrice;
    private long showLeaseToken;

    DirichletAd() {
    }

    public String getTrackId() {
        return trackId;
    }

    public String getRequestId() {
        return requestId;
    }

    void bindIds(String requestId, String trackId) {
        this.requestId = requestId == null ? "" : requestId;
        this.trackId = trackId == null ? "" : trackId;
    }

    public abstract void destroy();

    public abstract boolean isValid();

    /** Always holds "track_id" and "request_id", then the provider's own extra info. */
    public abstract Map<String, Object> getDirichletExtraInfo();

    /** Tells the provider it won: at price (cents), with the runner-up's price. */
    abstract void innerWin(long price, long secondPrice, String bidder);

    /** Tells the provider it lost to winPrice (cents). */
    abstract void innerLoss(long winPrice, String reason, String winBidder);

    /**
     * The scheduler's settlement: prices are in cents and counterpartyProvider is the network
     * value of the other side (the winner for a loss, the runner-up for a win).
     */
    public void applySchedulerSettlement(boolean win, long adjustedPrice, long originalPrice, long clearingPrice,
                                         int counterpartyProvider) {
        this.firstPrice = win ? adjustedPrice : clearingPrice;
        this.secondPrice = clearingPrice;
        this.originalPrice = originalPrice;
    }

    long schedulerFirstPrice() {
        return firstPrice;
    }

    long schedulerSecondPrice() {
        return secondPrice;
    }

    long schedulerOriginalPrice() {
        return originalPrice;
    }

    synchronized boolean installMediationShowLease(long token, int routeKind) {
        if (token == 0L || showLeaseToken != 0L) {
            return false;
        }
        showLeaseToken = token;
        return true;
    }

    synchronized long clearMediationShowLease() {
        long token = showLeaseToken;
        showLeaseToken = 0L;
        return token;
    }

    synchronized long mediationShowLeaseToken() {
        return showLeaseToken;
    }
}
