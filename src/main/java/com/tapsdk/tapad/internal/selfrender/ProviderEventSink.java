package com.tapsdk.tapad.internal.selfrender;

/** Receives what happens on a provider's (third-party) ad, as ProviderEvents. */
public interface ProviderEventSink {
    void accept(ProviderEvent event);
}
