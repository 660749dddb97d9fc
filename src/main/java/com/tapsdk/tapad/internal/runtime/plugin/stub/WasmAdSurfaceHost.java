/*
 * Bridges the core's surface requests to Android. create turns a JSON params string into an
 * activity config, registers a surface session with the runtime and returns its id. attach looks
 * that session up again by id, then either hands it to an inline host or starts one of four
 * fullscreen activity classes, passing the surface and instance ids as extras. attach returns
 * false for an id with no live session. A null, empty or malformed params string acts like an
 * empty object, so every field falls back to its default.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Creates and attaches the surfaces the core asks for. Create params (JSON, all optional):
 * render_function, surface_kind, ad_type (an AdType name), translucent, background_color. Attach
 * with slot type 1 puts the surface into the inline host registered under params.host_token; any
 * other slot type starts the fullscreen activity for params.orientation ("portrait"/"landscape",
 * else from surface_kind or the screen) and params.translucent.
 */
public final class WasmAdSurfaceHost {
    /**
     * Slot type the core passes to attach for an inline placement; any other value means
     * fullscreen.
     */
    public static final int SLOT_INLINE = 1;

    private WasmAdSurfaceHost() {
    }

    public static int create(Context context, int instanceId, WasmModule module, Object adImpl,
                             AdCallbackListener listener, String params) {
        JSONObject p = parse(params);
        // translucent picks the interstitial preset, otherwise the fullscreen preset; the fields
        // set below override parts of whichever preset was chosen.
        boolean translucent = p.optBoolean("translucent", false);
        BaseAdActivity.AdActivityConfig config = translucent
                ? BaseAdActivity.AdActivityConfig.interstitialDefault()
                : BaseAdActivity.AdActivityConfig.fullscreenDefault();
        config.surfaceKind = p.optString("surface_kind", null);
        // Names must match an AdType constant exactly, case included; an unmatched or missing name
        // leaves adType null.
        config.adType = adType(p.optString("ad_type", ""));
        if (p.has("background_color")) {
            // Color.parseColor accepts only #RRGGBB, #AARRGGBB or a color name and throws
            // otherwise; nothing here catches that, so the exception leaves create.
            config.setContainerBackgroundColor(Color.parseColor(p.optString("background_color")));
        }
        return DirichletRuntime.getInstance().createSurfaceSession(
                instanceId, module, adImpl, p.optString("render_function", null), config, listener);
    }

    public static boolean attach(Context context, int surfaceId, int slotType, String params) {
        // An unknown or ended surface id, or a null context, returns false before params are read.
        SurfaceSession session = DirichletRuntime.getInstance().surfaceSessions().getLive(surfaceId);
        if (session == null || context == null) {
            return false;
        }
        JSONObject p = parse(params);
        if (slotType == SLOT_INLINE) {
            // Inline attach ignores orientation and translucency; a missing host_token passes -1,
            // and the result is whatever the inline host returns.
            return InlineAdSurfaceHost.attach(p.optInt("host_token", -1), surfaceId);
        }
        BaseAdActivity.AdActivityConfig config = session.config();
        // With no explicit flag, a fully transparent container background counts as translucent,
        // and a null config counts as opaque.
        boolean translucent = p.optBoolean("translucent",
                config != null && config.containerBackgroundColor == Color.TRANSPARENT);
        // For example, orientation "landscape" with translucent true starts
        // LandscapeTranslucentActivity, while no orientation, no surface kind, a portrait screen
        // and translucent false start PortraitActivity.
        Class<? extends BaseAdActivity> target = landscape(context, p, config)
                ? (translucent ? LandscapeTranslucentActivity.class : LandscapeActivity.class)
                : (translucent ? PortraitTranslucentActivity.class : PortraitActivity.class);
        Intent intent = new Intent(context, target)
                .putExtra(BaseAdActivity.EXTRA_SURFACE_ID, surfaceId)
                .putExtra(BaseAdActivity.EXTRA_INSTANCE_ID, session.instanceId());
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // True means only that the launch was requested, not that the activity came up.
        return true;
    }

    public static boolean isActivityUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void openInternalWebView(Context context, String argsJson, AdType adType) {
        InternalWebViewCallbackActuator.open(context, argsJson, adType, -1, -1);
    }

    private static boolean landscape(Context context, JSONObject params, BaseAdActivity.AdActivityConfig config) {
        // An explicit orientation wins, and any non-empty value other than exactly "landscape"
        // means portrait, so "LANDSCAPE" picks portrait.
        String orientation = params.optString("orientation", "");
        if (!orientation.isEmpty()) {
            return "landscape".equals(orientation);
        }
        if (config != null && config.surfaceKind != null && !config.surfaceKind.isEmpty()) {
            // A case-insensitive substring test, so a kind such as "interstitial_landscape" counts
            // as landscape.
            return config.surfaceKind.toUpperCase(Locale.US).contains("LANDSCAPE");
        }
        // Last resort: the current orientation of the given context's resources.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static AdType adType(String name) {
        for (AdType type : AdType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    private static JSONObject parse(String params) {
        try {
            // Invalid JSON is caught below and also yields an empty object, so callers never see a
            // parse error.
            return new JSONObject(params == null || params.isEmpty() ? "{}" : params);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
