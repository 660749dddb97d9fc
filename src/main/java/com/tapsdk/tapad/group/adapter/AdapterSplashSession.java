/*
 * Splash session contract adding only the loaded ad's expiration timestamp.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterSplashSession extends AdapterAdSession {
    long getExpirationTimestamp();
}
