package com.tapsdk.tapad.group.adapter;

import java.util.Map;

/** One ad an adapter loaded. Prices are in cents. */
public interface AdapterAdSession {
    default boolean isValid() {
        return true;
    }

    long getPrice();

    Map<String, Object> getMetadata();

    void setEventSink(AdapterAdEventSink eventSink);

    void sendLoss(long winPrice, String lossReason, String winBidder);

    void sendWin(long price, long secondPrice, String bidder);

    void destroy();
}
