package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import org.json.JSONObject;

/**
 * Applies the platform effects the mediation core returns with its answers: the privacy
 * collection policy and the runtime_delivery policy for core bundles.
 */
final class MediationPlatformEffects {
    private MediationPlatformEffects() {
    }

    static void apply(Context context, JSONObject effects) {
        if (effects == null) {
            return;
        }
        if (effects.has("privacy_collection")) {
            AndroidPrivacyPolicy.applyMediationCollectionPolicy(effects.optJSONObject("privacy_collection"));
        }
        JSONObject delivery = effects.optJSONObject("runtime_delivery");
        if (delivery != null && context != null) {
            // An answer that carries a policy is a successful delivery check.
            WasmRuntimeController.getInstance().refreshFromMediationPlatformEffects(context, delivery, true);
        }
    }
}
