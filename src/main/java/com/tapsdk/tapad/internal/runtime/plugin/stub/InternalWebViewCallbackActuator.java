package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;

import org.json.JSONObject;

/**
 * Acts on the core's "open_internal_webview" callback: the landing page opens in the in-app
 * browser dialog over the activity that shows the ad.
 */
public final class InternalWebViewCallbackActuator {
    static final String CALLBACK = "open_internal_webview";
    private static final String TAG = "tapad_internal_webview";

    private InternalWebViewCallbackActuator() {
    }

    public static boolean handles(String callbackName) {
        return CALLBACK.equals(callbackName);
    }

    /** Returns false when the arguments name no url or no live activity can host the dialog. */
    public static boolean open(Context context, String argsJson, AdType adType, int instanceId, int surfaceId) {
        Activity activity = activityOf(context);
        if (!WasmAdSurfaceHost.isActivityUsable(activity)) {
            return false;
        }
        try {
            WebViewDialogFragment dialog = BaseAdActivity.buildInternalWebViewDialog(
                    new JSONObject(argsJson == null ? "" : argsJson), adType, instanceId, surfaceId);
            if (dialog == null) {
                return false;
            }
            dialog.show(activity.getFragmentManager(), TAG);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
