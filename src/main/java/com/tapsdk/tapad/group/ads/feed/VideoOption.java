package com.tapsdk.tapad.group.ads.feed;

public class VideoOption {
    public AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.ALWAYS;

    /** Whether the feed video plays with sound on its own. */
    public enum AutoPlayPolicy {
        ALWAYS,
        NEVER
    }
}
