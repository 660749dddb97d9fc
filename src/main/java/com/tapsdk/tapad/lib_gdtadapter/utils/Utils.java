/*
 * Builds the parameter maps for GDT bidding notices. A loss map holds the winning price, the
 * reason and the winning bidder. A win map holds the expected cost and the highest losing price.
 * Each call returns a new HashMap.
 */
package com.tapsdk.tapad.lib_gdtadapter.utils;

import java.util.HashMap;
import java.util.Map;

/** The bidding notifications a GDT banner sends: prices in cents. */
public class Utils {
    public static Map<String, Object> getLossMap(long winPrice, String lossReason, String winBidder) {
        Map<String, Object> map = new HashMap<>();
        map.put("win_price", winPrice);
        // A null reason or bidder is stored as an empty string, so neither key ever maps to null.
        map.put("loss_reason", lossReason == null ? "" : lossReason);
        map.put("win_bidder", winBidder == null ? "" : winBidder);
        return map;
    }

    public static Map<String, Object> getWinMap(long expectCostPrice, long highestLossPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("expect_cost_price", expectCostPrice);
        map.put("highest_loss_price", highestLossPrice);
        return map;
    }
}
