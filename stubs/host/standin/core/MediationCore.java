/*
 * Part of the stand-in for the ad SDK's native core (see ShadowWasmModule): the mediation control
 * layer and protocol, answering from their inputs and the mediation config
 * stubs/host/standin/core/mediation.json:
 *   {"networks": [{"network_type", "app_id", "app_name", ...}],     each one's adapter command
 *    "spaces": [{"space_id", "ad_type" (a group.AdType name), "count" (default 1), "double_window"
 *                (a download asks for confirmation; default false),
 *                "routes": [{"network_type", "placement", "timeout" (ms, default 5000),
 *                            "ad_type" (what the network serves; default the space's)}]}],
 *    "runtime_delivery": [{"media_id", the policy (RuntimeDeliveryPolicy)}]}
 * The origin starts the configured networks whose adapters the app ships, and its answer carries
 * the media's runtime_delivery policy when the config has one; a load gets the routes
 * of its space and ad type whose networks are ready, in config order (no route: -9658, no fill).
 * A reward's provider events come back as the commands that reach the listener: show once, clicks
 * after the show, the reward once, the close once; a reward that has not shown 10 s after its
 * start is closed. A space may carry an "exit_guard" policy (instance/ExitGuard): a reward its
 * capsule grants before the provider's close makes the session await the capsule's close of the
 * provider's screen (3 s at most), which then closes the ad.
 */
package standin.core;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.core.instance.ExitGuard;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MediationCore {
    static final String CONFIG = "stubs/host/standin/core/mediation.json";
    private static final String ORIGIN = "mediation_runtime_initialize_origin_v1";
    private static final String PREPARE_LOAD = "mediation_runtime_prepare_load_v1";
    private static final String REPORT = "mediation_control_report_v1";
    private static final int SPACE_UNAVAILABLE = -9658;
    private static final int NO_NETWORK_READY = -9503;
    private static final AtomicInteger REQUESTS = new AtomicInteger();
    private static final AtomicInteger TOKENS = new AtomicInteger();
    private static final Map<String, JSONObject> PLANS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> REWARDS = new ConcurrentHashMap<>();
    /** What each load request asked for (its request_facts: the reward's name and amount, ...). */
    private static final Map<String, JSONObject> REQUEST_FACTS = new ConcurrentHashMap<>();
    /** A reward show that has not shown this long after its start is closed. */
    private static final int SHOW_TIMEOUT_MS = 10000;
    /** How long a reward session awaits the exit guard's close of the provider's screen. */
    private static final int EXIT_GUARD_CLOSE_MS = 3000;
    private static volatile String baseData = "";
    private static JSONObject config;

    private MediationCore() {
    }

    public static synchronized JSONObject config() {
        if (config == null) {
            try {
                config = new JSONObject(new String(Files.readAllBytes(
                        new File(System.getProperty("user.dir"), CONFIG).toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("mediation config unreadable: " + CONFIG, e);
            }
        }
        return config;
    }

    static boolean exports(String name) {
        return ORIGIN.equals(name) || PREPARE_LOAD.equals(name) || REPORT.equals(name);
    }

    static JSONObject json(byte[] input) {
        try {
            return new JSONObject(new String(input, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the answer into output: its length, or -1 when there is none or it does not fit. */
    static int answer(JSONObject answer, byte[] output) {
        if (answer == null) {
            return -1;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > output.length) {
            return -1;
        }
        System.arraycopy(bytes, 0, output, 0, bytes.length);
        return bytes.length;
    }

    /** The value of the group.AdType of that name (0 for none). */
    static int adTypeValue(String name) {
        for (int value = 1; AdType.getAdTypeForValue(value) != AdType.UNKOWN; value++) {
            if (AdType.getAdTypeForValue(value).getName().equals(name)) {
                return value;
            }
        }
        return 0;
    }

    static JSONObject result() throws Exception {
        return new JSONObject().put("schema_version", 1);
    }

    static String encode(byte[] bytes) {
        return Base64.getEncoder().withoutPadding().encodeToString(bytes).replace('/', '-');
    }

    /** The control exports: each accepts its request (1) and answers later through the host API. */
    static int call(String name, Object[] args) {
        try {
            if (ORIGIN.equals(name)) {
                JSONArray capabilities = new JSONObject((String) args[4])
                        .getJSONObject("ad_network_capabilities").getJSONArray("networks");
                Set<Integer> available = new HashSet<>();
                for (int i = 0; i < capabilities.length(); i++) {
                    JSONObject network = capabilities.getJSONObject(i);
                    if (network.optBoolean("available")) {
                        available.add(network.getInt("network_type"));
                    }
                }
                JSONArray commands = new JSONArray();
                JSONArray networks = config().getJSONArray("networks");
                for (int i = 0; i < networks.length(); i++) {
                    if (available.contains(networks.getJSONObject(i).getInt("network_type"))) {
                        commands.put(networks.getJSONObject(i));
                    }
                }
                JSONObject origin = new JSONObject().put("adapter_commands", commands);
                JSONObject delivery = RuntimeDeliveryPolicy.forMedia(((Number) args[1]).longValue());
                if (delivery != null) {
                    origin.put("effects", new JSONObject().put("runtime_delivery", delivery));
                }
                return control(((Number) args[5]).intValue(), origin);
            }
            if (PREPARE_LOAD.equals(name)) {
                return control(((Number) args[1]).intValue(), prepareLoad(new JSONObject((String) args[0])));
            }
            return REPORT.equals(name) ? 1 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static int control(int token, JSONObject outcome) throws Exception {
        HostAPIImpl host = ShadowDirichletRuntime.host();
        if (host == null) {
            return -1;
        }
        outcome.put("request_token", token).put("schema_version", 1).put("owner", "shared_rust");
        if (!outcome.has("outcome")) {
            outcome.put("outcome", "ready");
        }
        host.callbackNative(-1, -1, "onMediationRuntimeResult", outcome.toString());
        return 1;
    }

    private static JSONObject prepareLoad(JSONObject facts) throws Exception {
        long spaceId = facts.getLong("space_id");
        String format = facts.getString("ad_format");
        JSONArray ready = facts.getJSONArray("ready_networks");
        Set<Integer> readyNetworks = new HashSet<>();
        for (int i = 0; i < ready.length(); i++) {
            readyNetworks.add(ready.getInt(i));
        }
        JSONObject space = space(spaceId, format);
        JSONArray routes = new JSONArray();
        int adType = adTypeValue(format);
        for (int i = 0; space != null && i < space.getJSONArray("routes").length(); i++) {
            JSONObject route = space.getJSONArray("routes").getJSONObject(i);
            if (readyNetworks.contains(route.getInt("network_type"))) {
                routes.put(new JSONObject().put("route_key", i + 1).put("code_bit", new JSONObject()
                        .put("network_type", route.getInt("network_type"))
                        .put("ad_type", route.has("ad_type") ? adTypeValue(route.getString("ad_type")) : adType)
                        .put("network_space_id", route.getString("placement"))
                        .put("is_cached", false)
                        .put("bidding_type", 0)
                        .put("insert_style", 0)
                        .put("timeout", route.optLong("timeout", 5000))
                        .put("native_splash_close_position", 0)));
            }
        }
        if (routes.length() == 0) {
            return new JSONObject().put("outcome", "error").put("code", SPACE_UNAVAILABLE)
                    .put("reason", space == null ? "space_unavailable" : "no_ready_route");
        }
        String requestId = "req-" + REQUESTS.incrementAndGet();
        PLANS.put(requestId, new JSONObject().put("ad_format", format).put("routes", routes));
        REQUEST_FACTS.put(requestId, facts.getJSONObject("request_facts").put("space_id", spaceId));
        return new JSONObject()
                .put("request_id", requestId)
                .put("load", new JSONObject()
                        .put("space_id", String.valueOf(spaceId))
                        .put("count", space.optInt("count", 1))
                        .put("is_preload", false)
                        .put("double_window", space.optBoolean("double_window"))
                        .put("screen_type", 0))
                .put("routes", routes);
    }

    /** The config's space of this id and ad type (a group.AdType name), or null. */
    public static JSONObject space(long spaceId, String adType) throws JSONException {
        JSONArray spaces = config().getJSONArray("spaces");
        for (int i = 0; i < spaces.length(); i++) {
            JSONObject candidate = spaces.getJSONObject(i);
            if (candidate.getLong("space_id") == spaceId && adType.equals(candidate.getString("ad_type"))) {
                return candidate;
            }
        }
        return null;
    }

    /** The facts of the load request with this id (and its space_id); empty for a request the core did not plan. */
    public static JSONObject requestFacts(String requestId) {
        JSONObject facts = REQUEST_FACTS.get(requestId);
        return facts == null ? new JSONObject() : facts;
    }

    /** The mediation protocol buffer (nativeMediationProtocol); null for what the core refuses. */
    static JSONObject protocol(int operation, JSONObject in) {
        try {
            switch (operation) {
                case 105: { // bind the load plan to the routes that have a loader: the scheduler plan
                    JSONObject plan = PLANS.get(in.getString("request_id"));
                    JSONArray keys = in.getJSONArray("bound_route_keys");
                    JSONArray bound = new JSONArray();
                    for (int i = 0; plan != null && i < plan.getJSONArray("routes").length(); i++) {
                        JSONObject route = plan.getJSONArray("routes").getJSONObject(i);
                        for (int k = 0; k < keys.length(); k++) {
                            if (keys.getInt(k) == route.getInt("route_key")) {
                                bound.put(new JSONObject().put("route_key", route.getInt("route_key"))
                                        .put("timeout", route.getJSONObject("code_bit").getLong("timeout")));
                            }
                        }
                    }
                    if (bound.length() == 0) {
                        return null;
                    }
                    byte[] schedulerPlan = new JSONObject().put("ad_format", plan.getString("ad_format"))
                            .put("routes", bound).toString().getBytes(StandardCharsets.UTF_8);
                    return result().put("scheduler_facts", encode(schedulerPlan));
                }
                case 106: { // track id of one candidate of a planned route
                    String requestId = in.getString("request_id");
                    return PLANS.containsKey(requestId) ? result().put("track_id",
                            requestId + ":" + in.getInt("route_key") + ":" + in.getInt("request_offset")) : null;
                }
                case 107:
                    return PLANS.remove(in.getString("request_id")) == null ? null : result();
                case 115: { // publisher data for the adapters: the base data with the global settings put in
                    if (in.has("base_data")) {
                        baseData = in.getString("base_data");
                    }
                    JSONObject settings = in.getJSONObject("media_global_settings");
                    if (settings.length() == 0) {
                        return result().put("data", baseData);
                    }
                    JSONObject data = baseData.startsWith("{") ? new JSONObject(baseData) : new JSONObject();
                    for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, settings.get(key));
                    }
                    return result().put("data", data.toString());
                }
                case 116: { // a provider's creative, normalized into what the ad instances load
                    JSONArray images = in.getJSONArray("images");
                    JSONObject creative = new JSONObject().put("format", in.getString("format"))
                            .put("creative_id", in.getString("creative_id"))
                            .put("title", in.getString("title"))
                            .put("description", in.getString("description"))
                            .put("image_url", images.length() > 0
                                    ? images.getJSONObject(0).getString("url") : in.getString("icon_url"))
                            .put("interaction_type", in.getInt("interaction_type"))
                            .put("duration_ms", in.getLong("duration_ms"))
                            .put("expires_at_ms", in.getLong("expires_at_ms"));
                    return result().put("normalized_creative",
                            encode(creative.toString().getBytes(StandardCharsets.UTF_8)));
                }
                case 118: { // the adapter registry's terminal: started when at least one network is ready
                    boolean succeeded = in.getInt("ready_count") > 0;
                    return result().put("succeeded", succeeded).put("code", succeeded ? 0 : NO_NETWORK_READY)
                            .put("message", succeeded ? "" : "no ad network ready");
                }
                case 120:
                    return result().put("owner", "shared_rust").put("kind", "reward_callback_command")
                            .put("command", rewardCommand(in));
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The command a reward's event resolves to; JSON null when the event reaches no listener. */
    private static Object rewardCommand(JSONObject fact) throws Exception {
        String track = fact.getString("track_id");
        String event = fact.getString("event");
        Set<String> seen = REWARDS.computeIfAbsent(track, key -> ConcurrentHashMap.newKeySet());
        JSONObject payload = new JSONObject();
        String name;
        switch (event) {
            case "start": // a watchdog: a show that has not shown by the timeout is closed
                seen.add(event);
                name = "awaitRewardClose";
                payload.put("delay_ms", SHOW_TIMEOUT_MS).put("token", TOKENS.incrementAndGet());
                break;
            case "close_timeout": // nothing for a session destroyed since (its events are gone)
                name = seen.contains("start") && !seen.contains("show") && seen.add("close") ? "onAdClose" : null;
                break;
            case "show":
                name = seen.add(event) ? "onAdShow" : null;
                break;
            case "click":
                name = seen.contains("show") ? "onAdClick" : null;
                break;
            case "reward":
                name = !seen.contains("close") && seen.add(event) ? "onRewardVerify" : null;
                for (String key : new String[]{"success", "amount", "name", "code", "message", "reward_source"}) {
                    payload.put(key, fact.get(key));
                }
                if (ExitGuard.SOURCE.equals(fact.getString("reward_source")) && !seen.contains("provider_close")
                        && !seen.contains("close")) {
                    // the exit guard's capsule granted it and closes the provider's screen: await that close
                    JSONArray batch = name != null ? new JSONArray().put(rewardVerify(payload)) : new JSONArray();
                    batch.put(new JSONObject().put("name", "awaitExitGuardClose").put("payload", new JSONObject()
                            .put("delay_ms", EXIT_GUARD_CLOSE_MS).put("token", TOKENS.incrementAndGet())));
                    return new JSONObject().put("name", "rewardCallbackBatch").put("payload",
                            new JSONObject().put("commands", batch));
                }
                break;
            case "provider_close":
                seen.add(event);
                name = "evaluateProviderClose";
                break;
            case "exit_guard_closed": // the exit guard closed the provider's screen
            case "exit_guard_timeout": // or has not in time: the ad ends either way
                name = seen.contains("show") && seen.add("close") ? "onAdClose" : null;
                break;
            case "close":
                name = seen.add(event) ? "onAdClose" : null;
                break;
            case "destroy":
                REWARDS.remove(track);
                name = "disposeRewardSession";
                break;
            default:
                name = null;
        }
        if (name == null) {
            return JSONObject.NULL;
        }
        return "onRewardVerify".equals(name) ? rewardVerify(payload)
                : new JSONObject().put("name", name).put("payload", payload);
    }

    private static JSONObject rewardVerify(JSONObject payload) throws JSONException {
        return new JSONObject().put("name", "onRewardVerify").put("payload", payload)
                .put("submit_reward_verification", payload.getBoolean("success"));
    }

    /** The core-state buffer: only the own network's publisher install (17) is served. */
    static JSONObject coreState(int operation, JSONObject in) {
        try {
            return operation == 17 && in != null ? result().put("platform_state", new JSONObject()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
