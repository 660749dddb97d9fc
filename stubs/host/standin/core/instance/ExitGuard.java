/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): the exit guard of a
 * reward shown on a provider's own screen, on the instance ProviderExitGuardPresenter makes
 * (ad_load_provider_exit_guard_instance, then its ad_provider_reward_event_instance events). A
 * load whose request's space carries an "exit_guard" policy in the mediation config is guarded
 * (1), any other is not (0). The policy: {"variant" (what RewardCapsuleHost draws: "A", "B",
 * "TOP_PROGRESS", "TOP_PROGRESS_ACCELERATE"), "reward_seconds", "visual" (the colours, as the
 * capsule reads them), "accelerate_text" (the accelerate surface's text; only for the accelerate
 * variant)}. Once the provider has shown (event 3) and the host attached (21), the capsule shows
 * and is updated every 200 ms from the time since the provider's show: the remaining seconds, the
 * progress and the accelerate surface's phases (dropping in, expanding, ready); once the seconds
 * are over it completes. A tap on the completed capsule (19) grants the request's reward
 * (reward_source "exit_guard") and closes the provider's screen (onAdClose); the provider's close
 * (22) grants it only once the seconds are over, then is answered as evaluated; the capsule's
 * close result (20) ends the guard.
 */
package standin.core.instance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import standin.core.MediationCore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExitGuard {
    /** The reward_source of the rewards an exit guard grants. */
    public static final String SOURCE = "exit_guard";
    private static final int TICK_MS = 200;
    /** The accelerate surface's timeline from the provider's show: dropping in, then expanding, then ready. */
    private static final long DROP_MS = 820;
    private static final long EXPAND_MS = 680;
    private static final long READY_MS = 300;
    private static final Map<Integer, ExitGuard> GUARDS = new ConcurrentHashMap<>();

    private final int id;
    private final JSONObject policy;
    private final String requestId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private long shownAtMs = -1;
    private boolean attached;
    private boolean completed;
    private boolean rewarded;
    private boolean closing;
    private boolean ended;

    private ExitGuard(int id, JSONObject policy, String requestId) {
        this.id = id;
        this.policy = policy;
        this.requestId = requestId;
    }

    /** ad_load_provider_exit_guard_instance: 1 when the load's space has an exit-guard policy, else 0. */
    static int load(int instanceId, JSONObject loadFacts) throws JSONException {
        String requestId = loadFacts.optString("request_id");
        JSONObject space = MediationCore.space(MediationCore.requestFacts(requestId).optLong("space_id"), "RewardedAd");
        JSONObject policy = space == null ? null : space.optJSONObject("exit_guard");
        if (policy == null) {
            return 0;
        }
        GUARDS.put(instanceId, new ExitGuard(instanceId, policy, requestId));
        return 1;
    }

    /** An ad_provider_reward_event_instance event; false for an instance that is no exit guard. */
    static boolean event(int instanceId, JSONObject event) throws JSONException {
        ExitGuard guard = GUARDS.get(instanceId);
        if (guard == null) {
            return false;
        }
        guard.on(event.optInt("kind"), event);
        return true;
    }

    /** The instance is destroyed: its guard ends. */
    static void end(int instanceId) {
        ExitGuard guard = GUARDS.remove(instanceId);
        if (guard != null) {
            synchronized (guard) {
                guard.ended = true;
            }
        }
    }

    private synchronized void on(int kind, JSONObject event) throws JSONException {
        switch (kind) {
            case 3: // the provider's screen shows
                shownAtMs = event.optLong("monotonic_ms");
                show();
                break;
            case 21: // the capsule's host attached
                attached = true;
                show();
                break;
            case 19: // a tap on the completed capsule: exit with the reward
                if (!ended && !closing && elapsed() >= neededMs()) {
                    closing = true;
                    grant();
                    callback("onAdClose", new JSONObject());
                }
                break;
            case 20: // the capsule's close result: the guard's part is over (not closed: the session's wait ends the ad)
                ended = true;
                break;
            case 22: // the provider's own close
                if (shownAtMs >= 0 && elapsed() >= neededMs()) {
                    grant();
                }
                ended = true;
                callback("onRewardFallbackProviderCloseEvaluated", new JSONObject().put("rewarded", rewarded));
                break;
            default:
                break;
        }
    }

    private void show() throws JSONException {
        if (shownAtMs < 0 || !attached || ended) {
            return;
        }
        callback("onRewardFallbackCapsuleShow", snapshot());
        main.postDelayed(this::tick, TICK_MS);
    }

    private synchronized void tick() {
        if (ended || completed) {
            return;
        }
        try {
            JSONObject snapshot = snapshot();
            completed = snapshot.getBoolean("completed");
            callback(completed ? "onRewardFallbackCountdownComplete" : "onRewardFallbackCapsuleUpdate", snapshot);
        } catch (JSONException ignored) {
            return;
        }
        main.postDelayed(this::tick, TICK_MS);
    }

    /** What the capsule shows now, computed from the policy and the time since the provider's show. */
    private JSONObject snapshot() throws JSONException {
        long elapsed = Math.min(elapsed(), neededMs());
        String variant = policy.optString("variant", "A");
        JSONObject snapshot = new JSONObject()
                .put("visible", true)
                .put("variant", variant)
                .put("remaining_seconds", (neededMs() - elapsed + 999) / 1000)
                .put("progress", neededMs() == 0 ? 1.0 : elapsed / (double) neededMs())
                .put("completed", elapsed >= neededMs())
                .put("visual", policy.optJSONObject("visual") == null ? new JSONObject() : policy.getJSONObject("visual"));
        if ("TOP_PROGRESS_ACCELERATE".equals(variant)) {
            snapshot.put("accelerate", accelerate(elapsed));
        }
        return snapshot;
    }

    /** The accelerate surface at this time since its trigger (the provider's show). */
    private JSONObject accelerate(long since) throws JSONException {
        double drop = Math.min(1.0, since / (double) DROP_MS);
        double expansion = Math.max(0.0, Math.min(1.0, (since - DROP_MS) / (double) EXPAND_MS));
        double ready = Math.max(0.0, Math.min(1.0, (since - DROP_MS - EXPAND_MS) / (double) READY_MS));
        return new JSONObject()
                .put("visible", true)
                .put("phase", since < DROP_MS ? "DROPPING" : since < DROP_MS + EXPAND_MS ? "EXPANDING" : "READY")
                .put("ready", since >= DROP_MS + EXPAND_MS)
                .put("drop_progress", drop)
                .put("morph_progress", expansion)
                .put("expansion_progress", expansion)
                .put("ready_transition_progress", ready)
                .put("since_trigger_ms", since)
                .put("text", policy.optString("accelerate_text"));
    }

    private long neededMs() {
        return Math.max(0, policy.optLong("reward_seconds")) * 1000L;
    }

    private long elapsed() {
        return Math.max(0, SystemClock.elapsedRealtime() - shownAtMs);
    }

    /** The request's reward, once. */
    private void grant() throws JSONException {
        if (!rewarded) {
            rewarded = true;
            callback("onRewardVerify", AdInstance.requestedReward(requestId, SOURCE));
        }
    }

    private void callback(String name, JSONObject payload) {
        AdInstanceExports.host().callbackNative(id, -1, name, payload.toString());
    }
}
