package com.tapsdk.tapad.lib_tapadadapter;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAdSession;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * What every own-network session does alike, whatever the format: it asks the own ad for its
 * validity, price and extra info, and tells it of a win, a loss and its end.
 */
abstract class TapTapADNSession implements AdapterAdSession {
    private final BooleanSupplier valid;
    private final LongSupplier price;
    private final Supplier<Map<String, Object>> extraInfo;
    private final Consumer<Map<String, Object>> win;
    private final Consumer<Map<String, Object>> loss;
    private final Runnable dispose;
    /** Where the ad's events go; the formats that listen on the own ad itself override setEventSink. */
    volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapTapADNSession(BooleanSupplier valid, LongSupplier price, Supplier<Map<String, Object>> extraInfo,
                     Consumer<Map<String, Object>> win, Consumer<Map<String, Object>> loss, Runnable dispose) {
        this.valid = valid;
        this.price = price;
        this.extraInfo = extraInfo;
        this.win = win;
        this.loss = loss;
        this.dispose = dispose;
    }

    @Override
    public boolean isValid() {
        return valid.getAsBoolean();
    }

    @Override
    public long getPrice() {
        return price.getAsLong();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(extraInfo.get());
    }

    @Override
    public void sendLoss(long winPrice, String lossReason, String winBidder) {
        loss.accept(notice("price", winPrice, "reason", lossReason, "bidder", winBidder));
    }

    @Override
    public void sendWin(long price, long secondPrice, String bidder) {
        win.accept(notice("price", price, "second_price", secondPrice, "bidder", bidder));
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink != null ? eventSink : AdapterAdEventSink.NONE;
    }

    @Override
    public void destroy() {
        dispose.run();
    }

    /** A win or loss notice's parameters, from key-value pairs. */
    private static Map<String, Object> notice(Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }
}
