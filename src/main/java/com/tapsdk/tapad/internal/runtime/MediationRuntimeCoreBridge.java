/*
 * Translates ad-mediation events on the Java side into JSON requests for numbered protocol
 * operations in the runtime's "core" WebAssembly module, and turns the replies back into strings,
 * byte arrays, booleans or callbacks. Each public method checks its own arguments, builds a
 * request, and passes it through the private transform. That method refuses the Android main
 * thread, calls the module synchronously, caps the reply at 2 MiB and requires schema_version 1.
 * Most methods catch errors and map them to empty values, false, null or failure Results. Reward
 * callbacks instead move onto the runtime queue and report back on the main looper.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeCreativeSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediationRuntimeCoreBridge {

    /**
     * Operation numbers passed to callMediationProtocolSync; each public method uses one of them
     * to select the module-side handler.
     */
    private static final int OP_MAKE_TRACK_ID = 106;
    private static final int OP_PROJECT_EVENT = 103;
    private static final int OP_PROJECT_PUBLISHER_SETTINGS = 115;
    private static final int OP_PROJECT_PRICING_INGRESS = 112;
    private static final int OP_UPDATE_FILL_WIN = 111;
    private static final int OP_PROJECT_ORIGIN_FIELDS = 117;
    private static final int OP_ACK_EVENT = 104;
    private static final int OP_BIND_LOAD_PLAN = 105;
    private static final int OP_RELEASE_LOAD_PLAN = 107;
    private static final int OP_CLAIM_SCREENSHOT = 113;
    private static final int OP_CLAIM_PROVIDER_BILLING = 114;
    private static final int OP_RECORD_FILL = 110;
    private static final int OP_PROJECT_PROVIDER_CREATIVE = 116;
    private static final int OP_RESOLVE_REWARD_CALLBACK = 120;
    private static final int OP_RESOLVE_ADAPTER_REGISTRY_TERMINAL = 118;
    private static final int MAX_OUTPUT_BYTES = 2 * 1024 * 1024;
    /**
     * Attempt ids must fit the unsigned 32-bit range; recordFill and recordNoFill reject 0 and
     * anything above 4294967295.
     */
    private static final long MAX_ATTEMPT_ID = 0xFFFF_FFFFL;
    /**
     * Negative statuses produced by this class itself; other failures pass through the module's
     * own status.
     */
    private static final int ERR_RUNTIME_UNAVAILABLE = -9612;
    private static final int ERR_INVALID_OUTPUT = -9617;
    private static final String TAG = "MediationRuntimeCore";

    private MediationRuntimeCoreBridge() {
    }

    /**
     * Outcome of one protocol call: a status from the module or one of the ERR_ codes, plus the
     * parsed reply, which is present only on success.
     */
    public static final class Result {
        public final int status;
        public final JSONObject output;

        private Result(int status, JSONObject output) {
            this.status = status;
            this.output = output;
        }

        public boolean isSuccess() {
            return status > 0 && output != null;
        }

        private static Result failure(int status) {
            return new Result(status, null);
        }
    }

    /**
     * Receives the outcome of resolveRewardCallback on the main looper. onCommand may receive null
     * when the module's reply holds a JSON null command, and onError does nothing unless
     * overridden.
     */
    public interface RewardCallbackCommandReceiver {
        void onCommand(JSONObject command);

        default void onError(int status) {
        }
    }

    /**
     * Flattens a provider's native creative into a JSON fact and hands it to the JSON overload
     * below for normalization by the module. Null strings become empty, a negative duration
     * becomes 0, and a missing compliance block falls back to AdapterAppComplianceInfo.EMPTY. An
     * empty array means either no creative was given or some step failed.
     */
    public static byte[] normalizeProviderCreative(
            String provider,
            String providerCreativeId,
            AdapterNativeCreativeSession creative,
            long absoluteExpiresAtMillis) {
        if (creative == null) return new byte[0];
        try {
            JSONArray images = new JSONArray();
            List<AdapterNativeImage> source = creative.getImages();
            if (source != null) {
                for (AdapterNativeImage image : source) {
                    // Null entries in the image list are skipped rather than failing the whole
                    // creative.
                    if (image == null) continue;
                    images.put(new JSONObject()
                            .put("url", safe(image.getUrl()))
                            .put("width", image.getWidth())
                            .put("height", image.getHeight()));
                }
            }
            AdapterAppComplianceInfo compliance = creative.getComplianceInfo();
            if (compliance == null) compliance = AdapterAppComplianceInfo.EMPTY;
            return normalizeProviderCreative(new JSONObject()
                    .put("format", safe(provider))
                    .put("creative_id", safe(providerCreativeId))
                    .put("title", safe(creative.getTitle()))
                    .put("description", safe(creative.getDescription()))
                    .put("icon_url", safe(creative.getIconUrl()))
                    .put("image_mode", creative.getImageMode())
                    .put("interaction_type", creative.getInteractionType())
                    .put("video_mute_control", creative.supportsVideoMuteControl())
                    .put("duration_ms", Math.max(0L, creative.getDurationMillis()))
                    .put("expires_at_ms", absoluteExpiresAtMillis)
                    .put("images", images)
                    .put("compliance", new JSONObject()
                            .put("app_name", compliance.getAppName())
                            .put("app_version", compliance.getAppVersion())
                            .put("developer_name", compliance.getDeveloperName())
                            .put("privacy_url", compliance.getPrivacyUrl())
                            .put("function_desc_url", compliance.getFunctionDescriptionUrl())
                            .put("permission_url", compliance.getPermissionUrl())
                            .put("ad_logo_url", compliance.getAdLogoUrl())));
        } catch (Throwable error) {
            return new byte[0];
        }
    }

    /**
     * Sends the publisher base data along with the current global settings snapshot; a null base
     * is sent as an empty string.
     */
    public static Result projectPublisherSettings(String baseData) {
        try {
            return transform(currentModule(), OP_PROJECT_PUBLISHER_SETTINGS, new JSONObject()
                    .put("base_data", baseData == null ? "" : baseData)
                    .put("media_global_settings", PublisherSettingsBridge.snapshot()));
        } catch (Throwable error) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }

    /**
     * Same operation with no base_data key, carrying only the current settings snapshot.
     */
    public static Result projectCurrentPublisherSettings() {
        try {
            return transform(currentModule(), OP_PROJECT_PUBLISHER_SETTINGS, new JSONObject()
                    .put("media_global_settings", PublisherSettingsBridge.snapshot()));
        } catch (Throwable error) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }

    /**
     * Asks the module for a terminal outcome, given the counts of ready, failed and unavailable
     * adapters. Negative counts are rejected before any module call. A successful reply is
     * returned only when it holds a boolean succeeded, a numeric code and a string message, so
     * callers can read those fields without further checks.
     */
    public static Result resolveAdapterRegistryTerminal(
            int readyCount, int failedCount, int unavailableCount) {
        if (readyCount < 0 || failedCount < 0 || unavailableCount < 0) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
        try {
            Result result = transform(currentModule(), OP_RESOLVE_ADAPTER_REGISTRY_TERMINAL,
                    new JSONObject()
                            .put("ready_count", readyCount)
                            .put("failed_count", failedCount)
                            .put("unavailable_count", unavailableCount));
            return result.isSuccess() && result.output.opt("succeeded") instanceof Boolean
                    && result.output.opt("code") instanceof Number
                    && result.output.opt("message") instanceof String
                    ? result : Result.failure(ERR_INVALID_OUTPUT);
        } catch (Throwable error) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }

    /**
     * A null map is sent as an empty object, so the request carries a fields key in every case.
     */
    public static Result projectOriginFields(JSONObject fields) {
        try {
            return transform(currentModule(), OP_PROJECT_ORIGIN_FIELDS, new JSONObject()
                    .put("fields", fields == null ? new JSONObject() : fields));
        } catch (Throwable error) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }

    /**
     * Returns the module's normalized_creative field, base64-decoded after each '-' is turned into
     * '/', with padding and wrapping disabled. An empty array stands for null input, a failed
     * call, an absent field or a decode error.
     */
    public static byte[] normalizeProviderCreative(JSONObject fact) {
        if (fact == null) return new byte[0];
        try {
            Result result = transform(
                    currentModule(), OP_PROJECT_PROVIDER_CREATIVE, fact);
            if (!result.isSuccess()) return new byte[0];
            String encoded = result.output.optString("normalized_creative", "");
            if (encoded.isEmpty()) return new byte[0];
            return Base64.decode(encoded.replace('-', '/'), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Throwable error) {
            return new byte[0];
        }
    }

    /**
     * Builds a tracking id for one provider within a request. requestId must be non-empty,
     * routeKey positive and providerOffset non-negative. If any check fails, or any later step
     * fails, the result is the empty string. providerOffset is sent under the key request_offset.
     */
    public static String makeTrackId(
            String requestId, int routeKey, int providerOffset, long wallTimeMillis) {
        if (requestId == null || requestId.isEmpty() || routeKey <= 0 || providerOffset < 0) {
            return "";
        }
        try {
            Result result = transform(currentModule(), OP_MAKE_TRACK_ID, new JSONObject()
                    .put("request_id", requestId)
                    .put("route_key", routeKey)
                    .put("request_offset", providerOffset)
                    .put("event_time_ms", wallTimeMillis));
            if (!result.isSuccess()) {
                return "";
            }
            return result.output.optString("track_id", "");
        } catch (Throwable error) {
            return "";
        }
    }

    /**
     * Registers the bound route keys for a request and returns the module's scheduler_facts as
     * decoded bytes. A single null or non-positive key anywhere in the list aborts the whole call,
     * so [3, 0, 5] yields an empty array without contacting the module.
     */
    public static byte[] bindLoadPlan(String requestId, List<Integer> boundRouteKeys) {
        if (requestId == null || requestId.isEmpty()
                || boundRouteKeys == null || boundRouteKeys.isEmpty()) {
            return new byte[0];
        }
        try {
            JSONArray keys = new JSONArray();
            for (Integer routeKey : boundRouteKeys) {
                if (routeKey == null || routeKey <= 0) return new byte[0];
                keys.put(routeKey.intValue());
            }
            Result result = transform(currentModule(), OP_BIND_LOAD_PLAN, new JSONObject()
                    .put("request_id", requestId)
                    .put("bound_route_keys", keys));
            if (!result.isSuccess()) return new byte[0];
            String encoded = result.output.optString("scheduler_facts", "");
            if (encoded.isEmpty()) return new byte[0];
            return Base64.decode(encoded.replace('-', '/'), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Throwable error) {
            return new byte[0];
        }
    }

    /**
     * The reply and any error are discarded, so callers cannot tell whether the release took
     * effect.
     */
    public static void releaseLoadPlan(String requestId) {
        if (requestId == null || requestId.isEmpty()) return;
        try {
            transform(currentModule(), OP_RELEASE_LOAD_PLAN, new JSONObject()
                    .put("request_id", requestId));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the winning route key and the completion track ids for a request, and returns the
     * decoded pricing_ingress bytes. A blank request id, a non-positive route key, or a null or
     * empty event list yields an empty array without a module call.
     */
    public static byte[] projectPricingIngress(
            String requestId, int winningRouteKey, JSONArray completionEvents) {
        if (requestId == null || requestId.isEmpty() || winningRouteKey <= 0
                || completionEvents == null || completionEvents.length() == 0) {
            return new byte[0];
        }
        try {
            Result result = transform(currentModule(), OP_PROJECT_PRICING_INGRESS,
                    new JSONObject()
                            .put("request_id", requestId)
                            .put("route_key", winningRouteKey)
                            .put("track_ids", completionEvents));
            if (!result.isSuccess()) return new byte[0];
            String encoded = result.output.optString("pricing_ingress", "");
            if (encoded.isEmpty()) return new byte[0];
            return Base64.decode(encoded.replace('-', '/'), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Throwable error) {
            return new byte[0];
        }
    }

    /**
     * Builds the fact object shared by recordFill and recordNoFill. Null strings become empty,
     * while provider_price and event_time_ms are left out entirely when null. Unlike most methods
     * here, it lets JSONException reach the caller.
     */
    public static JSONObject buildRecordFillFacts(
            String requestId,
            int routeKey,
            long attemptId,
            int providerOffset,
            Long providerPrice,
            long fillTimeMillis,
            Long eventTimeMillis,
            String trackId,
            String adnTrackId,
            String adnExtraInfo) throws JSONException {
        JSONObject facts = new JSONObject()
                .put("request_id", requestId)
                .put("route_key", routeKey)
                .put("attempt_id", attemptId)
                .put("offset", providerOffset)
                .put("fill_time", fillTimeMillis)
                .put("track_id", trackId == null ? "" : trackId)
                .put("adn_track_id", adnTrackId == null ? "" : adnTrackId)
                .put("adn_extra_info", adnExtraInfo == null ? "" : adnExtraInfo);
        if (providerPrice != null) {
            facts.put("provider_price", providerPrice);
        }
        if (eventTimeMillis != null) {
            facts.put("event_time_ms", eventTimeMillis);
        }
        return facts;
    }

    /**
     * No argument checks are made here; a null facts object is turned into a failure Result inside
     * transform.
     */
    public static Result projectEvent(JSONObject facts) {
        return transform(currentModule(), OP_PROJECT_EVENT, facts);
    }

    /**
     * Reports to the module whether an event was accepted; as with releaseLoadPlan, the outcome is
     * ignored.
     */
    public static void acknowledgeEvent(String eventId, boolean accepted) {
        if (eventId == null || eventId.isEmpty()) {
            return;
        }
        try {
            transform(currentModule(), OP_ACK_EVENT, new JSONObject()
                    .put("event_id", eventId)
                    .put("accepted", accepted));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The three cent amounts are sent under the keys selection_rank, adjusted_price and
     * clearing_price, in that order. Only whether the call succeeded is returned, not any field of
     * the reply.
     */
    public static boolean updateFillWin(
            String trackId,
            boolean winnerReported,
            long winningCpmCents,
            long providerEcpmCents,
            long highestLossCpmCents) {
        if (trackId == null || trackId.isEmpty()) {
            return false;
        }
        try {
            return transform(currentModule(), OP_UPDATE_FILL_WIN, new JSONObject()
                    .put("track_id", trackId)
                    .put("is_win", winnerReported)
                    .put("selection_rank", winningCpmCents)
                    .put("adjusted_price", providerEcpmCents)
                    .put("clearing_price", highestLossCpmCents)).isSuccess();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Delegates with attempt id 0, which the range check in the full overload turns into a null
     * result.
     */
    public static Boolean recordFill(
            String requestId, int winningRouteKey, int providerOffset, long providerPrice,
            long fillTimeMillis, String providerReturnInfo, String rawReportInfo,
            String mediationLog) {
        return recordFill(requestId, winningRouteKey, 0L, providerOffset,
                providerPrice, fillTimeMillis, providerReturnInfo,
                rawReportInfo, mediationLog);
    }

    /**
     * Records a fill and returns the module's price_disclosure flag. Null means either the
     * arguments failed validation (attemptId must lie in 1..4294967295) or the call failed, so
     * callers must tell null apart from false. The last three strings land in track_id,
     * adn_track_id and adn_extra_info, and the event time is read from the clock at call time.
     */
    public static Boolean recordFill(
            String requestId, int winningRouteKey, long attemptId, int providerOffset,
            long providerPrice, long fillTimeMillis, String providerReturnInfo,
            String rawReportInfo, String mediationLog) {
        if (requestId == null || requestId.isEmpty() || winningRouteKey <= 0
                || attemptId <= 0L || attemptId > MAX_ATTEMPT_ID) return null;
        try {
            Result result = transform(currentModule(), OP_RECORD_FILL, buildRecordFillFacts(
                    requestId, winningRouteKey, attemptId, providerOffset,
                    providerPrice, fillTimeMillis,
                    System.currentTimeMillis(), providerReturnInfo,
                    rawReportInfo, mediationLog));
            if (!result.isSuccess()) return null;
            return Boolean.valueOf(result.output.optBoolean("price_disclosure", false));
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Delegates with attempt id 0, which the range check in the full overload turns into false.
     */
    public static boolean recordNoFill(
            String requestId, int winningRouteKey, int providerOffset,
            long fillTimeMillis) {
        return recordNoFill(requestId, winningRouteKey, 0L, providerOffset,
                fillTimeMillis);
    }

    /**
     * Uses the same operation as recordFill. The request differs in having no provider_price or
     * event_time_ms and empty track fields. Returns true only when the module call succeeds.
     */
    public static boolean recordNoFill(
            String requestId, int winningRouteKey, long attemptId, int providerOffset,
            long fillTimeMillis) {
        if (requestId == null || requestId.isEmpty() || winningRouteKey <= 0
                || attemptId <= 0L || attemptId > MAX_ATTEMPT_ID) return false;
        try {
            return transform(currentModule(), OP_RECORD_FILL, buildRecordFillFacts(
                    requestId, winningRouteKey, attemptId, providerOffset,
                    null, fillTimeMillis, null, "", "", ""))
                    .isSuccess();
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Returns the module's delay_ms, clamped so that a negative value becomes 0. A blank track id
     * and any failure also give 0.
     */
    public static long claimCandidateScreenshot(String trackId) {
        if (trackId == null || trackId.isEmpty()) return 0L;
        try {
            Result result = transform(currentModule(), OP_CLAIM_SCREENSHOT,
                    new JSONObject().put("track_id", trackId));
            return result.isSuccess() ? Math.max(0L, result.output.optLong("delay_ms", 0L)) : 0L;
        } catch (Throwable error) {
            return 0L;
        }
    }

    /**
     * trackSettlement picks the phase string sent to the module, "settlement" or "media". The
     * result is true only when the call succeeds and the reply sets notify_provider.
     */
    public static boolean claimProviderBilling(
            String trackId, boolean trackSettlement, boolean settlementWinner) {
        if (trackId == null || trackId.isEmpty()) return false;
        try {
            Result result = transform(currentModule(), OP_CLAIM_PROVIDER_BILLING,
                    new JSONObject()
                            .put("track_id", trackId)
                            .put("phase", trackSettlement ? "settlement" : "media")
                            .put("win", settlementWinner));
            return result.isSuccess() && result.output.optBoolean("notify_provider", false);
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Resolves a reward callback asynchronously. The facts are copied first, so later changes by
     * the caller cannot alter the queued request. The work runs inline when already on the runtime
     * queue and is posted there otherwise, and the outcome reaches the receiver on the main
     * looper. A null receiver means nothing runs; null facts or a failed copy report
     * ERR_INVALID_OUTPUT.
     */
    public static void resolveRewardCallback(
            JSONObject facts, RewardCallbackCommandReceiver receiver) {
        if (receiver == null) return;
        if (facts == null) {
            deliverRewardCallbackError(receiver, ERR_INVALID_OUTPUT);
            return;
        }
        final JSONObject request;
        try {
            request = new JSONObject(facts.toString());
        } catch (Throwable error) {
            deliverRewardCallbackError(receiver, ERR_INVALID_OUTPUT);
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        Runnable work = () -> {
            Result result = transform(currentModule(), OP_RESOLVE_REWARD_CALLBACK, request);
            // Negative module statuses pass through to onError. A non-negative status without a
            // usable reply becomes ERR_INVALID_OUTPUT, so the error path never carries 0, which
            // deliverRewardCallback treats as success.
            if (!result.isSuccess()) {
                deliverRewardCallbackError(receiver,
                        result.status < 0 ? result.status : ERR_INVALID_OUTPUT);
                return;
            }
            JSONObject output = result.output;
            // The reply must name owner shared_rust and kind reward_callback_command and contain a
            // command key before the command is read.
            boolean commandEnvelope =
                    "shared_rust".equals(output.optString("owner", "")) &&
                    "reward_callback_command".equals(output.optString("kind", "")) &&
                    output.has("command");
            if (!commandEnvelope) {
                deliverRewardCallbackError(receiver, ERR_INVALID_OUTPUT);
                return;
            }
            Object command = output.opt("command");
            // An explicit JSON null command is a valid outcome and reaches onCommand as null, not
            // onError.
            if (command == JSONObject.NULL) {
                deliverRewardCallback(receiver, null);
                return;
            }
            if (!(command instanceof JSONObject)) {
                deliverRewardCallbackError(receiver, ERR_INVALID_OUTPUT);
                return;
            }
            JSONObject typed = (JSONObject) command;
            // A command is accepted only when it has a string name and an object payload.
            boolean validCommand = typed.opt("name") instanceof String &&
                    typed.opt("payload") instanceof JSONObject;
            if (!validCommand) {
                deliverRewardCallbackError(receiver, ERR_INVALID_OUTPUT);
                return;
            }
            deliverRewardCallback(receiver, typed);
        };
        if (runtime.isOnRuntimeQueue()) {
            work.run();
        } else if (!runtime.runOnRuntimeQueue(work)) {
            deliverRewardCallbackError(receiver, ERR_RUNTIME_UNAVAILABLE);
        }
    }

    private static void deliverRewardCallbackError(
            RewardCallbackCommandReceiver receiver, int status) {
        deliverRewardCallback(receiver, null, status);
    }

    private static void deliverRewardCallback(
            RewardCallbackCommandReceiver receiver, JSONObject command) {
        deliverRewardCallback(receiver, command, 0);
    }

    /**
     * errorStatus 0 selects onCommand and any other value selects onError. Delivery is synchronous
     * when already on the main looper's thread and is posted through a main-looper Handler
     * otherwise. With no main looper the outcome is dropped.
     */
    private static void deliverRewardCallback(
            RewardCallbackCommandReceiver receiver, JSONObject command, int errorStatus) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && Looper.myLooper() == mainLooper) {
            deliverRewardCallbackOnMainLooper(receiver, command, errorStatus);
            return;
        }
        if (mainLooper == null) return;
        new Handler(mainLooper).post(() -> deliverRewardCallbackOnMainLooper(
                receiver, command, errorStatus));
    }

    private static void deliverRewardCallbackOnMainLooper(
            RewardCallbackCommandReceiver receiver, JSONObject command, int errorStatus) {
        if (errorStatus == 0) {
            receiver.onCommand(command);
        } else {
            receiver.onError(errorStatus);
        }
    }

    /**
     * Lookup failures become null, which transform reports as ERR_RUNTIME_UNAVAILABLE.
     */
    private static WasmModule currentModule() {
        try {
            return DirichletRuntime.getInstance().getModule("core");
        } catch (Throwable error) {
            return null;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Shared path for every operation in this class. The checks run in order: calling thread,
     * missing or unloaded module, null request. The module is then called synchronously with the
     * UTF-8 JSON text. A failed, empty or over-2 MiB reply returns the module's status.
     * Unparseable JSON, a schema_version other than 1, or any thrown error becomes
     * ERR_INVALID_OUTPUT. Unlike the pool bridge, this path does not require the runtime queue.
     */
    private static Result transform(WasmModule module, int operation, JSONObject request) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null && Looper.myLooper() == mainLooper) {
            // Runtime calls are refused on the main thread.
            return Result.failure(ERR_RUNTIME_UNAVAILABLE);
        }
        if (module == null || module.isUnloaded()) {
            return Result.failure(ERR_RUNTIME_UNAVAILABLE);
        }

        if (request == null) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }

        try {
            WasmModule.MediationProtocolResult result = module.callMediationProtocolSync(
                    operation,
                    request.toString().getBytes(StandardCharsets.UTF_8));
            if (!result.isSuccess()
                    || result.output.length == 0
                    || result.output.length > MAX_OUTPUT_BYTES) {
                return Result.failure(result.status);
            }

            JSONObject output = new JSONObject(
                    new String(result.output, StandardCharsets.UTF_8));
            if (output.optInt("schema_version", 0) != 1) {
                return Result.failure(ERR_INVALID_OUTPUT);
            }
            return new Result(result.status, output);
        } catch (Throwable error) {
            return Result.failure(ERR_INVALID_OUTPUT);
        }
    }
}
