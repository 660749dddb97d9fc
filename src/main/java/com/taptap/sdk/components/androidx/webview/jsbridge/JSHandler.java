package com.taptap.sdk.components.androidx.webview.jsbridge;

import android.content.Context;

import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest;
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse;

import kotlin.coroutines.Continuation;

/**
 * Handler for one bridge action; handle takes a JS2NativeRequest together with a continuation
 * typed on JS2NativeResponse.
 */
public interface JSHandler {
    String getAction();

    Object handle(
            JS2NativeRequest request,
            Continuation<? super JS2NativeResponse> continuation
    );

    Context getContext();
}
