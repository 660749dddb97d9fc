package com.tapsdk.tapad.group.adapter;

/** An interstitial; it is either hosted (provider screen) or native (core-drawn). */
public interface AdapterInterstitialSession extends AdapterAdSession {
}
