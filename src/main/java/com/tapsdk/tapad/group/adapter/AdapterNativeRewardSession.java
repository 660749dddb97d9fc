package com.tapsdk.tapad.group.adapter;

/** A core-drawn reward: a native fullscreen ad whose video may be muted. */
public interface AdapterNativeRewardSession extends AdapterRewardSession, AdapterNativeInterstitialSession {
    default void setVideoMuted(boolean muted) {
    }
}
