package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * Receives the core's callbacks for one ad (onAdShow, onAdClick, onAdClose, onFallbackTerminal, ...).
 */
public interface AdCallbackListener {
    void onCallback(String callbackName, String dataJson);
}
