/*
 * Feed video autoplay setting; WIFI unless the field is changed.
 */
package com.tapsdk.tapad.feed;

public class VideoOption {
    public AutoPlayPolicy autoPlayPolicy = AutoPlayPolicy.WIFI;

    public enum AutoPlayPolicy {
        WIFI,
        ALWAYS
    }
}
