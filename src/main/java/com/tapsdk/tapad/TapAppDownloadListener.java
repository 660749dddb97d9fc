/*
 * Receives the stages of an advertised app's download, from idle through progress to install or
 * error.
 */
package com.tapsdk.tapad;

public interface TapAppDownloadListener {
    void onIdle();

    void onDownloadStart();

    void onUpdateDownloadProgress(int progress);

    void onDownloadPause();

    void onDownloadComplete();

    void onInstalled();

    void onDownloadError();
}
