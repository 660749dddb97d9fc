package com.tapsdk.tapad.group.ads;

/** Progress of the download a native feed ad started. */
public interface DirichletAppDownloadListener {
    void onDownloadStart();

    void onUpdateDownloadProgress(int percent);

    void onDownloadPause();

    void onDownloadComplete();

    void onDownloadError();

    void onInstalled();
}
