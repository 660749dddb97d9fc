/*
 * Stand-in for the Cocos service SDKWrapper, which forwards the host Activity's lifecycle to the
 * engine's plug-in services. No services are plugged in here: each forward is recorded by name so
 * that it can be seen to arrive.
 */
package com.cocos.service;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SDKWrapper {
    private static final SDKWrapper INSTANCE = new SDKWrapper();
    private final List<String> calls = new ArrayList<>();

    public static SDKWrapper shared() {
        return INSTANCE;
    }

    /** The lifecycle forwards received so far, by method name. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private synchronized void record(String call) {
        calls.add(call);
    }

    public void init(Activity activity) {
        record("init");
    }

    public void onDestroy() {
        record("onDestroy");
    }

    public void onLowMemory() {
        record("onLowMemory");
    }

    public void onPause() {
        record("onPause");
    }

    public void onResume() {
        record("onResume");
    }

    public void onStop() {
        record("onStop");
    }

    public void onStart() {
        record("onStart");
    }

    public void onRestart() {
        record("onRestart");
    }

    public void onBackPressed() {
        record("onBackPressed");
    }

    public void onNewIntent(Intent intent) {
        record("onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        record("onActivityResult");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        record("onConfigurationChanged");
    }

    public void onSaveInstanceState(Bundle outState) {
        record("onSaveInstanceState");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        record("onRestoreInstanceState");
    }
}
