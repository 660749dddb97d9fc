package com.tapsdk.tapad.internal;

/** A fullscreen ad whose playback window the Ionia tracker follows. */
public interface IoniaPlaybackSource {
    String ioniaWindowKey();

    String ioniaTriggerCorrelationId();
}
