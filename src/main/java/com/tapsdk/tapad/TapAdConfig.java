/*
 * Plain holder of a media id and debug flag; unset fields read 0 and false.
 */
package com.tapsdk.tapad;

public class TapAdConfig {
    public long mMediaId;
    public boolean mIsDebug;
}
