/*
 * Declares the callbacks that carry a session's provider events to the SDK: view and click events,
 * close and skip, render results, reward verification, video playback, and app download and
 * install progress. Each method has an empty default body, so an implementation compiles with any
 * subset and an unhandled event is ignored. A sink is attached to a session through
 * AdapterAdSession.setEventSink.
 */
package com.tapsdk.tapad.group.adapter;

import android.view.View;

/**
 * What an adapter session reports about its ad. Every event is optional, so a sink overrides only
 * what it handles; NONE drops everything.
 */
public interface AdapterAdEventSink {
    AdapterAdEventSink NONE = new AdapterAdEventSink() {
    };

    default void onViewAcquired(View view) {
    }

    default void onShow(View view) {
    }

    default void onClick(View view) {
    }

    default void onCreativeClick(View view) {
    }

    default void onClose() {
    }

    default void onSkip() {
    }

    default void onTimeOver() {
    }

    default void onRenderSuccess(View view, float width, float height) {
    }

    default void onRenderFailure(View view, int code, String message) {
    }

    default void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String message) {
    }

    default void onVideoPrepared() {
    }

    default void onVideoStart() {
    }

    default void onVideoPause() {
    }

    default void onVideoResume() {
    }

    default void onVideoComplete(long durationMs) {
    }

    default void onVideoFailure(int code, String message) {
    }

    /**
     * The download callbacks carry the package size and the app and file names; progress, pause
     * and failure also carry total and current byte counts, and failure adds a code and message.
     */
    default void onDownloadWindowConfirm() {
    }

    default void onDownloadStart(long apkSize, String appName, String fileName) {
    }

    default void onDownloadProgress(long apkSize, long totalBytes, long currentBytes, String appName, String fileName) {
    }

    default void onDownloadPause(long apkSize, long totalBytes, long currentBytes, String appName, String fileName) {
    }

    default void onDownloadFailure(long apkSize, long totalBytes, long currentBytes, String appName, String fileName,
                                   int code, String message) {
    }

    default void onDownloadComplete(long apkSize, long totalBytes, String appName, String fileName) {
    }

    default void onInstalled(long apkSize, String appName, String fileName) {
    }
}
