/*
 * Part of the stand-in for the ad SDK's native core (see ShadowWasmModule): the core's ad-instance
 * exports (ad_*, user_action_*), called through WasmModule's post-calls, the click callbacks of
 * the views they build, and the core's fallback display snapshot. Each ad lives in an AdInstance;
 * the own network's loads are answered by the own network's ad server over the host's HTTP
 * (OwnNetworkAdServer; a space id with no own-network route gets no fill), self-rendered provider
 * ads from the creative the Java side normalized; a reward on a provider's own screen gets an exit
 * guard (ExitGuard) where its space's config has a policy.
 */
package standin.core.instance;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdInstanceExports {
    private static final Set<String> EXPORTS = new HashSet<>(Arrays.asList(
            "ad_create_instance", "ad_destroy_instance", "ad_load_instance", "ad_is_ready_instance",
            "ad_send_win_notification_instance", "ad_send_loss_notification_instance",
            "ad_present_splash_instance_v2", "ad_present_interstitial_instance_v2", "ad_present_banner_instance_v2",
            "ad_present_instance_v2", "ad_present_express_feed_template_instance",
            "ad_present_native_feed_media_instance", "ad_render", "ad_render_splash", "ad_render_banner",
            "ad_render_interstitial", "ad_render_interstitial_with_safe_area", "ad_render_surface_with_safe_area",
            "ad_render_express_feed_template", "ad_render_native_feed_media", "ad_express_feed_event_instance",
            "ad_express_feed_bidding_instance", "ad_express_feed_is_valid_instance", "ad_native_feed_event_instance",
            "ad_native_feed_bidding_instance", "ad_native_feed_is_valid_instance",
            "ad_load_normalized_splash_instance", "ad_load_normalized_interstitial_instance",
            "ad_load_normalized_reward_instance", "ad_provider_splash_event_instance",
            "ad_provider_interstitial_event_instance", "ad_provider_reward_event_instance",
            "ad_load_provider_exit_guard_instance", "user_action_submit"));
    /** The core's fallback display: the close control's delay and the watchdog, in ms. */
    static final int FALLBACK_CLOSE_DELAY_MS = 3000;
    static final int FALLBACK_WATCHDOG_MS = 30000;

    static final Map<Integer, AdInstance> INSTANCES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static volatile String trapNext;

    private AdInstanceExports() {
    }

    /** Whether the core exports this ad-instance function. */
    public static boolean has(String functionName) {
        return EXPORTS.contains(functionName);
    }

    /** An asynchronous call (nativePostCallVoid): it runs on the runtime queue, as the core's calls do. */
    public static void post(WasmModule module, String functionName, Object[] args) {
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> call(module, functionName, args));
    }

    /** A synchronous call without a result (nativePostCallVoidSync). */
    public static void postSync(WasmModule module, String functionName, Object[] args) {
        call(module, functionName, args);
    }

    /** A synchronous call with an int result (nativePostCallIntSync). */
    public static int postIntSync(WasmModule module, String functionName, Object[] args) {
        return call(module, functionName, args);
    }

    /**
     * Stands in for a Wasm trap: the next call of this export fails and the core reports
     * onCoreRuntimeFatal to the surface (or the instance) it was called for.
     */
    public static void trapNext(String functionName) {
        trapNext = functionName;
    }

    /**
     * The runtime's events (nativeDispatchEvent); the instances take the callbacks of their views and
     * videos (type 1) and their web creatives' messages (type 19: instance, surface), ClickActions
     * what their clicks started (downloads, installs, interaction results).
     */
    public static void dispatchEvent(int type, int[] args, String payload) {
        if (type == 1 && args != null && args.length > 0) {
            if (!VideoCreative.onCallback(args)) {
                AdInstance.onViewCallback(args[0]);
            }
        } else if (type == 19 && args != null && args.length > 1 && INSTANCES.get(args[0]) != null) {
            try {
                INSTANCES.get(args[0]).onWebMessage(args[1], new JSONObject(payload));
            } catch (Exception unreadable) {
                // A message the page's bridge did not normalize is dropped.
            }
        } else {
            try {
                ClickActions.onEvent(type, args, payload);
            } catch (JSONException ignored) {
            }
        }
    }

    /** nativeSubmitAssetFact: a fact of the host's asset transfer, for the fetch that waits for it. */
    public static boolean assetFact(byte[] fact) {
        return fact != null && WebCreative.onFact(fact);
    }

    /** nativeFallbackDisplaySnapshot: writes the spec into output, returns its length or an error. */
    public static int fallbackDisplaySnapshot(WasmModule module, int viewportWidth, int viewportHeight, byte[] output) {
        try {
            byte[] spec = new JSONObject().put("schema", 1).put("viewport_width", viewportWidth)
                    .put("viewport_height", viewportHeight).put("close_delay_ms", FALLBACK_CLOSE_DELAY_MS)
                    .put("watchdog_ms", FALLBACK_WATCHDOG_MS).toString().getBytes(StandardCharsets.UTF_8);
            if (spec.length > output.length) {
                return -9215;
            }
            System.arraycopy(spec, 0, output, 0, spec.length);
            return spec.length;
        } catch (Exception e) {
            return -9215;
        }
    }

    private static int call(WasmModule module, String name, Object[] args) {
        try {
            return dispatch(module, name, args);
        } catch (Exception badArguments) {
            return -1;
        }
    }

    private static int dispatch(WasmModule module, String name, Object[] args) throws Exception {
        if (name.equals(trapNext)) {
            trapNext = null;
            AdInstance trapped = args.length > 0 ? instance(args[0]) : null;
            if (trapped != null) {
                trapped.trap(name, args.length > 1 && name.startsWith("ad_render") ? i(args[1]) : -1);
            }
            return -1;
        }
        if (name.equals("ad_create_instance")) {
            int id = NEXT_ID.getAndIncrement();
            INSTANCES.put(id, new AdInstance(id));
            return id;
        }
        AdInstance instance = args.length > 0 ? instance(args[0]) : null;
        if (instance == null) {
            return -1;
        }
        switch (name) {
            case "ad_destroy_instance":
                INSTANCES.remove(instance.id);
                ExitGuard.end(instance.id);
                instance.destroy();
                return 0;
            case "ad_load_instance":
                instance.load((String) args[1], new JSONObject(s(args[2])));
                return 0;
            case "ad_is_ready_instance":
                return instance.isReady() ? 1 : 0;
            case "ad_send_win_notification_instance":
            case "ad_send_loss_notification_instance":
                instance.bidding(0, name.contains("_win_"));
                return 1;
            case "ad_express_feed_bidding_instance":
            case "ad_native_feed_bidding_instance":
                instance.bidding(i(args[1]), i(args[2]) == 1);
                return 1;
            case "ad_express_feed_is_valid_instance":
            case "ad_native_feed_is_valid_instance":
                return instance.isItemValid(i(args[1])) ? 1 : 0;
            case "ad_present_splash_instance_v2":
                return instance.present("ad_render_splash", "SplashAd", i(args[1]), i(args[2]), 0);
            case "ad_present_banner_instance_v2":
                return instance.present("ad_render_banner", "Banner", i(args[1]), i(args[3]), 0);
            case "ad_present_interstitial_instance_v2":
                return instance.present("ad_render_interstitial", "InterstitialAd", -1, i(args[1]), 0);
            case "ad_present_instance_v2":
                return instance.present("ad_render", "RewardedAd", -1, i(args[1]), 0);
            case "ad_present_express_feed_template_instance":
                return instance.present("ad_render_express_feed_template", "ExpressFeedAd", i(args[2]), 1, i(args[1]));
            case "ad_present_native_feed_media_instance":
                return instance.present("ad_render_native_feed_media", "NativeFeedAd", i(args[2]), 1, i(args[1]));
            case "ad_express_feed_event_instance":
            case "ad_native_feed_event_instance":
                instance.itemEvent(i(args[1]), new JSONObject(s(args[2])));
                return 1;
            case "ad_load_normalized_splash_instance":
            case "ad_load_normalized_interstitial_instance":
            case "ad_load_normalized_reward_instance":
                return instance.loadProvider(name.substring("ad_load_normalized_".length(), name.length() - 9),
                        args[1] instanceof byte[] ? new String((byte[]) args[1], StandardCharsets.UTF_8) : s(args[1]),
                        new JSONObject(s(args[2])));
            case "ad_provider_splash_event_instance":
            case "ad_provider_interstitial_event_instance":
            case "ad_provider_reward_event_instance":
                if (!ExitGuard.event(instance.id, new JSONObject(s(args[1])))) {
                    instance.providerEvent(new JSONObject(s(args[1])));
                }
                return 1;
            case "ad_load_provider_exit_guard_instance":
                return ExitGuard.load(instance.id, new JSONObject(s(args[1])));
            case "user_action_submit":
                instance.submitUserActions(new JSONObject(s(args[1])));
                return 0;
            default:
                if (name.startsWith("ad_render")) {
                    instance.render(i(args[1]), f(args[2]), f(args[3]));
                    return 0;
                }
                return -1;
        }
    }

    /** The HostAPIImpl the runtime handed to the core (nativeSetHostAPI). */
    static HostAPIImpl host() {
        try {
            Field field = DirichletRuntime.class.getDeclaredField("mHostAPI");
            field.setAccessible(true);
            return (HostAPIImpl) field.get(DirichletRuntime.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AdInstance instance(Object id) {
        return id instanceof Number ? INSTANCES.get(((Number) id).intValue()) : null;
    }

    private static int i(Object value) {
        return ((Number) value).intValue();
    }

    private static float f(Object value) {
        return ((Number) value).floatValue();
    }

    private static String s(Object value) {
        return value == null ? "{}" : value.toString();
    }
}
