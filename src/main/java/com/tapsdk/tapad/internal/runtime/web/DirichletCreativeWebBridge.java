/*
 * Connects an HTML creative in a WebView to the runtime. The constructor fixes the session
 * identity (nonce, session_id, creative_key, optional package_hash) and the allowed events and
 * actions. `attach` exposes this object to JavaScript, and `onPageFinished` injects
 * `bootstrapScript`, which installs `window.DirichletCreative`. Every call from that API arrives
 * in `postMessage` as a JSON string. There it is size-checked, rate-limited and rebuilt by
 * `normalize`, then handed to `DirichletRuntime.dispatchCreativeWebEvent` and the `Listener`.
 * Action requests get a `creative.host_result` reply through `sendHostResult`, which the page
 * receives as a window message.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirichletCreativeWebBridge {
    public static final String JS_INTERFACE_NAME = "DirichletCreativeHost";
    public static final String BRIDGE_VERSION = "web-creative-bridge/v1";

    /**
     * Measured on the UTF-8 bytes of the raw string, so 6,000 characters that each take three
     * bytes (18,000 bytes) are rejected even though they are under 16,384 characters.
     */
    private static final int MAX_MESSAGE_BYTES = 16 * 1024;
    /**
     * Checked against the UTF-8 bytes of the payload's JSON text, while the bootstrap script
     * compares the JavaScript string length with 4096, so the two limits can disagree for
     * non-ASCII payloads.
     */
    private static final int MAX_PAYLOAD_BYTES = 4 * 1024;
    /**
     * Fixed window: at most 240 messages per 60 seconds, about four per second on average, counted
     * by `checkRateLimit`.
     */
    private static final int MAX_EVENTS_PER_WINDOW = 240;
    private static final long EVENT_WINDOW_MS = 60_000L;
    /**
     * Event names accepted for `creative.media`. The bootstrap emits the first six from video
     * element listeners and "quartile" from `timeupdate`.
     */
    private static final Set<String> MEDIA_EVENTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "loadedmetadata", "play", "playing", "pause", "ended", "error", "quartile")));

    /**
     * `onAccepted` fires only after the runtime reports a successful dispatch; `onRejected` fires
     * once for each message that fails any check. Both run on whichever thread invoked
     * `postMessage`.
     */
    public interface Listener {
        void onAccepted(JSONObject message);
        void onRejected(String code, String reason);
    }

    /**
     * `code` is the machine-readable value handed to `onRejected`, for example
     * "BRIDGE_NONCE_INVALID", and the exception message becomes the reason text.
     */
    public static final class BridgeException extends Exception {
        final String code;

        public BridgeException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final DirichletRuntime runtime;
    private final int instanceId;
    private final int surfaceId;
    private final JSONObject context;
    private final String nonce;
    private final String sessionId;
    private final String creativeKey;
    private final String packageHash;
    private final Set<String> allowedEvents;
    private final Set<String> allowedActions;
    private final Listener listener;
    /**
     * Volatile because JavaScript interface calls read these fields from a thread other than the
     * one calling `attach` or `detach`.
     */
    private volatile WebView webView;
    private volatile boolean attached;
    /**
     * Rate-limit state used by `checkRateLimit`, reset on every `attach`.
     */
    private int eventCount;
    private long eventWindowStartedAt = System.currentTimeMillis();

    /**
     * Throws `IllegalArgumentException` if the context names a different `bridge_version` (an
     * absent one is accepted) or lacks nonce, session_id or creative_key, so a null context also
     * fails. An empty package_hash is allowed and turns off the hash check in `normalize`.
     * Example: allowedEvents {"click"} plus context allowed_events ["view", ""] gives {"click",
     * "view"}.
     */
    public DirichletCreativeWebBridge(DirichletRuntime runtime, int instanceId, int surfaceId,
                                      JSONObject context, Set<String> allowedEvents,
                                      Set<String> allowedActions, Listener listener) {
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.context = copyObject(context);
        this.nonce = this.context.optString("nonce", "");
        this.sessionId = this.context.optString("session_id", "");
        this.creativeKey = this.context.optString("creative_key", "");
        this.packageHash = this.context.optString("package_hash", "");
        this.allowedEvents = immutableStrings(allowedEvents, this.context.optJSONArray("allowed_events"));
        this.allowedActions = immutableStrings(allowedActions, this.context.optJSONArray("allowed_actions"));
        this.listener = listener;
        if (!BRIDGE_VERSION.equals(this.context.optString("bridge_version", BRIDGE_VERSION))) {
            throw new IllegalArgumentException("unsupported bridge_version");
        }
        if (nonce.length() == 0 || sessionId.length() == 0 || creativeKey.length() == 0) {
            throw new IllegalArgumentException("creative bridge context is missing session identity");
        }
    }

    /**
     * A different previously attached view loses the interface, so only the latest view can call
     * this bridge. Resetting the window gives each attachment a fresh quota of 240 messages. An
     * injected interface becomes visible to JavaScript only after the page next loads.
     */
    public void attach(WebView webView) {
        if (webView == null) throw new IllegalArgumentException("view == null");
        WebView oldWebView = this.webView;
        if (oldWebView != null && oldWebView != webView) oldWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
        this.webView = webView;
        this.attached = true;
        this.eventWindowStartedAt = System.currentTimeMillis();
        this.eventCount = 0;
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME);
    }

    public void detach() {
        WebView attachedWebView = this.webView;
        // Clearing `attached` first means a `postMessage` racing with detach is rejected as
        // BRIDGE_SESSION_DETACHED. Clearing `webView` turns `sendHostResult` and `onPageFinished`
        // into no-ops.
        attached = false;
        webView = null;
        if (attachedWebView != null) attachedWebView.removeJavascriptInterface(JS_INTERFACE_NAME);
    }

    public void onPageFinished() {
        // The local copy keeps the lambda on the same view even if `detach` clears the field
        // before the posted task runs. `post` moves the call to the view's UI thread, and the
        // script's version guard makes repeated injection harmless.
        WebView currentWebView = this.webView;
        if (currentWebView == null) return;
        currentWebView.post(() -> currentWebView.evaluateJavascript(bootstrapScript(), null));
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void postMessage(String encoded) {
        if (!attached) {
            reject("BRIDGE_SESSION_DETACHED", "creative bridge is no longer attached");
            return;
        }
        if (encoded == null) {
            reject("BRIDGE_MESSAGE_NOT_OBJECT", "message is null");
            return;
        }
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
            reject("BRIDGE_MESSAGE_TOO_LARGE", "message exceeds 16KB");
            return;
        }
        try {
            JSONObject normalized = normalize(new JSONObject(encoded));
            String messageType = normalized.optString("type", "");
            boolean dispatched = runtime != null
                    && runtime.dispatchCreativeWebEvent(instanceId, surfaceId, normalized.toString());
            if (dispatched && listener != null) listener.onAccepted(normalized);
            if ("creative.action_request".equals(messageType)) {
                // The event_id comes from the normalized message, so a request that sent none is
                // answered with the id that `normalize` generated for it.
                sendHostResult(normalized.optString("event_id", ""), normalized.optString("action", ""),
                        dispatched, dispatched ? "sdk_dispatched" : "runtime_unavailable");
            }
        } catch (BridgeException exception) {
            reject(exception.code, exception.getMessage());
        } catch (JSONException exception) {
            reject("BRIDGE_JSON_INVALID", exception.getMessage());
        } catch (Throwable throwable) {
            reject("BRIDGE_HOST_FAILURE", throwable.getClass().getSimpleName());
        }
    }

    /**
     * Also callable by host code directly. The reply repeats the session nonce because the
     * bootstrap's message listener drops any `creative.host_result` whose nonce differs. A null
     * eventId or action becomes JSON null, and a null reason becomes "unknown".
     */
    public void sendHostResult(String eventId, String action,
                               boolean accepted, String reason) {
        WebView target = webView;
        if (target == null) return;
        try {
            JSONObject result = new JSONObject();
            result.put("type", "creative.host_result");
            result.put("bridge_version", BRIDGE_VERSION);
            result.put("nonce", nonce);
            result.put("session_id", sessionId);
            result.put("creative_key", creativeKey);
            result.put("event_id", eventId == null ? JSONObject.NULL : eventId);
            result.put("action", action == null ? JSONObject.NULL : action);
            result.put("accepted", accepted);
            result.put("reason", reason == null ? "unknown" : reason);
            // The JSON is inlined as a JavaScript object literal and posted with target "*" to the
            // page's own window, where the bootstrap listener also requires `e.source === window`.
            String script = "window.postMessage(" + bridgeJson(result.toString()) + ", '*');";
            target.post(() -> target.evaluateJavascript(script, null));
        } catch (JSONException ignored) {}
    }

    /**
     * Returns an immediately invoked function taking the context object, and does nothing if the
     * same API version is already installed. `ready` posts `creative.ready` only once. `track` and
     * `requestAction` throw in the page for names outside the allowlists, which the host checks
     * again. Payloads over 4096 characters, or ones that cannot be serialized, are replaced by a
     * `bridge_error` object instead of failing. `onHostResult` returns an unsubscribe function,
     * and listener errors are swallowed so one callback cannot stop the others.
     */
    public String bootstrapScript() {
        // Each video, including ones added later (found by a MutationObserver rescan), gets
        // `muted` from a shared window flag seeded from `ctx.media_muted` on every pass. Listeners
        // are bound only once per element. Quartiles fire once each: duration 20 with currentTime
        // 10.2 gives p=0.51, emitting "25" then "50". When `ctx.ad.video.source` is "ad.video",
        // the first video in document order, or any marked `data-creative-source="ad.video"`, has
        // its sources replaced. HLS URLs are only stored in `data-dirichlet-hls-src`; other URLs
        // get `src`, autoplay on metadata, and a synthetic error if not playing within 15 seconds.
        return "(function(ctx){'use strict';var TYPE='web-creative-bridge/v1';" +
                "if(window.DirichletCreative&&window.DirichletCreative.version===TYPE)return;" +
                "var host=window.DirichletCreativeHost,listeners=[],ready=false," +
                "events=" + bridgeJson(new JSONArray(allowedEvents).toString()) + "," +
                "actions=" + bridgeJson(new JSONArray(allowedActions).toString()) + ";" +
                "function id(){return 'evt-'+Date.now()+'-'+Math.random().toString(16).slice(2)};" +
                "function payload(v){if(v===undefined)return undefined;try{if(JSON.stringify(v).length>4096)" +
                "return {bridge_error:'payload_too_large'};return v}catch(e){return {bridge_error:'payload_not_serializable'}}}" +
                "function post(type,extra){var m=Object.assign({type:type,bridge_version:TYPE,nonce:ctx.nonce," +
                "session_id:ctx.session_id,creative_key:ctx.creative_key,package_hash:ctx.package_hash||undefined," +
                "event_id:id()},extra||{});host.postMessage(JSON.stringify(m));return m.event_id;}" +
                "var api={version:TYPE,context:Object.freeze(ctx),ready:function(){if(!ready){ready=true;" +
                "post('creative.ready',{package_hash:ctx.package_hash||null})}return Promise.resolve(ctx)}," +
                "track:function(e,p,n){if(events.indexOf(e)<0)throw Error('creative event is not allowed: '+e);" +
                "return post('creative.event',{event:e,payload:payload(p),node_id:n||undefined})}," +
                "requestAction:function(a,p,n){if(actions.indexOf(a)<0)throw Error('creative action is not allowed: '+a);" +
                "return post('creative.action_request',{action:a,payload:payload(p),node_id:n||undefined})}," +
                "media:function(e,d){d=d||{};return post('creative.media',{event:e,node_id:d.node_id||d.nodeId||undefined," +
                "current_time:Number(d.current_time||d.currentTime||0),duration:Number(d.duration||0)," +
                "quartile:d.quartile==null?undefined:String(d.quartile)})}," +
                "onHostResult:function(cb){if(typeof cb==='function')listeners.push(cb);return function(){var i=listeners.indexOf(cb);if(i>=0)listeners.splice(i,1)}}};" +
                "window.DirichletCreative=api;" +
                "window.addEventListener('message',function(e){var m=e.data;if(e.source!==window||!m||m.type!=='creative.host_result'||m.nonce!==ctx.nonce)return;" +
                "listeners.slice().forEach(function(cb){try{cb(m)}catch(_){}})});" +
                "function bind(v,i){if(typeof window.__dirichletWebMediaMuted!=='boolean')window.__dirichletWebMediaMuted=!!ctx.media_muted;" +
                "v.muted=window.__dirichletWebMediaMuted;if(v.dataset.creativeBridgeBound)return;v.dataset.creativeBridgeBound='1';" +
                "var real=ctx.ad&&ctx.ad.video&&ctx.ad.video.source==='ad.video'?ctx.ad.video.url:'',id=v.dataset.creativeVideo||v.id||'video-'+i,seen={};" +
                "function emit(e,q){api.media(e,{node_id:id,current_time:Number(v.currentTime||0),duration:Number(v.duration||0),quartile:q||null})}" +
                "['loadedmetadata','play','playing','pause','ended','error'].forEach(function(e){v.addEventListener(e,function(){emit(e)})});" +
                "v.addEventListener('timeupdate',function(){var d=Number(v.duration||0),p=d?Number(v.currentTime||0)/d:0;[[.25,'25'],[.5,'50'],[.75,'75']].forEach(function(x){if(p>=x[0]&&!seen[x[1]]){seen[x[1]]=1;emit('quartile',x[1])}})});" +
                "if(real&&(i===0||v.dataset.creativeSource==='ad.video')){v.pause();v.removeAttribute('src');" +
                "while(v.firstChild&&v.firstChild.tagName==='SOURCE')v.removeChild(v.firstChild);" +
                "if(/\\.m3u8(?:$|[?#])/i.test(real)||/[?&]format=m3u8(?:&|$)/i.test(real))v.setAttribute('data-dirichlet-hls-src',real);else{" +
                "var t=setTimeout(function(){v.dataset.dirichletMediaError='REAL_MEDIA_FIRST_FRAME_TIMEOUT';console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))},15000);" +
                "function clear(){if(t){clearTimeout(t);t=0}}v.addEventListener('playing',clear,{once:true});v.addEventListener('error',clear,{once:true});" +
                "v.addEventListener('loadedmetadata',function(){var p=v.play();if(p&&p.catch)p.catch(function(e){v.dataset.dirichletMediaError='REAL_MEDIA_PLAY_REJECTED:'+(e&&e.name||'unknown');console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))})},{once:true});" +
                "v.src=real;}}}" +
                "function media(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind);" +
                "if(window.MutationObserver){new MutationObserver(function(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind)}).observe(document.documentElement||document,{childList:true,subtree:true})}}" +
                "function boot(){api.ready();media()}" +
                "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',boot);else setTimeout(boot,0);" +
                "})(" + bridgeJson(context.toString()) + ");";
    }

    /**
     * The rate limit is counted before any validation, so invalid messages use up quota too. The
     * result is rebuilt from known fields only, and identity fields are written from the host's
     * own values. If the host has a package hash, the message must carry the same one; an absent
     * hash reads as null and fails.
     */
    private JSONObject normalize(JSONObject input) throws BridgeException, JSONException {
        checkRateLimit();
        if (!BRIDGE_VERSION.equals(input.optString("bridge_version", ""))) {
            throw new BridgeException("BRIDGE_VERSION_UNSUPPORTED", "bridge_version");
        }
        if (!nonce.equals(input.optString("nonce", "")))
            throw new BridgeException("BRIDGE_NONCE_INVALID", "nonce does not match the session");
        if (!sessionId.equals(input.optString("session_id", "")))
            throw new BridgeException("BRIDGE_SESSION_INVALID", "session_id does not match the session");
        if (!creativeKey.equals(input.optString("creative_key", "")))
            throw new BridgeException("BRIDGE_CREATIVE_KEY_MISMATCH", "creative_key does not match the package");
        String rawPackageHash = nullableString(input, "package_hash", 128);
        if (packageHash.length() > 0 && !packageHash.equals(rawPackageHash))
            throw new BridgeException("BRIDGE_PACKAGE_HASH_MISMATCH", "package_hash does not match the verified package");

        String type = input.optString("type", "");
        if (!Arrays.asList("creative.ready", "creative.event", "creative.action_request", "creative.media").contains(type))
            throw new BridgeException("BRIDGE_TYPE_UNSUPPORTED", "unsupported message type");
        Object payload = input.opt("payload");
        JSONObject payloadObject = null;
        // Non-object payloads such as arrays or strings pass the size check and are forwarded, but
        // `payloadObject` stays null, so a non-empty telemetry schema rejects them.
        if (payload != null && payload != JSONObject.NULL) {
            if (payload.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES)
                throw new BridgeException("BRIDGE_PAYLOAD_TOO_LARGE", "payload exceeds 4KB");
            if (payload instanceof JSONObject) payloadObject = (JSONObject) payload;
        }
        // `nullableString` throws for a present but empty or overlong value even when the type
        // ignores that field; for example, a `creative.ready` with action "" fails as
        // BRIDGE_ACTION_INVALID.
        String event = nullableString(input, "event", 64);
        String action = nullableString(input, "action", 32);
        if ("creative.event".equals(type)) {
            if (event == null || !allowedEvents.contains(event))
                throw new BridgeException("BRIDGE_EVENT_NOT_ALLOWED", "event is not declared by telemetry intent");
            validateTelemetryPayload(event, payloadObject);
        } else if ("creative.action_request".equals(type)) {
            if (action == null || !allowedActions.contains(action))
                throw new BridgeException("BRIDGE_ACTION_NOT_ALLOWED", "action is not allowed by host policy");
        } else if ("creative.media".equals(type)) {
            if (event == null || !MEDIA_EVENTS.contains(event))
                throw new BridgeException("BRIDGE_MEDIA_EVENT_UNSUPPORTED", "unsupported media event");
            if (input.has("quartile") && !input.isNull("quartile")
                    && !Arrays.asList("25", "50", "75").contains(input.optString("quartile", "")))
                throw new BridgeException("BRIDGE_QUARTILE_INVALID", "quartile must be 25, 50 or 75");
        }

        JSONObject normalized = new JSONObject();
        normalized.put("type", type);
        normalized.put("bridge_version", BRIDGE_VERSION);
        normalized.put("nonce", nonce);
        normalized.put("session_id", sessionId);
        normalized.put("creative_key", creativeKey);
        if (rawPackageHash != null) normalized.put("package_hash", rawPackageHash);
        // A missing or null event_id gets a fresh "evt-" plus a random UUID; a supplied one of
        // 1–96 characters is kept.
        normalized.put("event_id", nullableString(input, "event_id", 96) == null
                ? "evt-" + UUID.randomUUID() : input.optString("event_id"));
        if (event != null) normalized.put("event", event);
        if (action != null) normalized.put("action", action);
        String node = nullableString(input, "node_id", 96);
        if (node != null) normalized.put("node_id", node);
        if (payload != null && payload != JSONObject.NULL) normalized.put("payload", payload);
        copyFiniteNumber(input, normalized, "current_time");
        copyFiniteNumber(input, normalized, "duration");
        if (input.has("quartile") && !input.isNull("quartile")) normalized.put("quartile", input.optString("quartile"));
        return normalized;
    }

    /**
     * With no schema for the event, or an empty one, any payload is accepted. Otherwise the
     * payload must be an object. Each declared property that is present must match its type, and
     * keys not in the schema pass unchecked. A present JSON null fails the type check even when
     * the property is optional. An unknown type name matches no value. For "integer", 3.0 passes
     * but 3.5 fails because rint gives 4.0.
     */
    private void validateTelemetryPayload(String event, JSONObject payload)
            throws BridgeException {
        JSONObject schema = context.optJSONObject("telemetry_schema");
        JSONObject eventSchema = schema == null ? null : schema.optJSONObject(event);
        if (eventSchema == null || eventSchema.length() == 0) return;
        if (payload == null) throw new BridgeException("BRIDGE_PAYLOAD_OBJECT_REQUIRED",
                "event payload must be an object");
        Iterator<String> names = eventSchema.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject property = eventSchema.optJSONObject(name);
            if (property == null) continue;
            boolean required = property.optBoolean("required", false);
            if (required && (!payload.has(name) || payload.isNull(name)))
                throw new BridgeException("BRIDGE_PROPERTY_REQUIRED:" + name, "required telemetry property missing");
            if (!payload.has(name)) continue;
            Object value = payload.opt(name);
            String type = property.optString("type", "");
            boolean valid = value != null && value != JSONObject.NULL && (
                    ("string".equals(type) && value instanceof String) ||
                            ("integer".equals(type) && value instanceof Number && Math.rint(((Number) value).doubleValue()) == ((Number) value).doubleValue()) ||
                            ("number".equals(type) && value instanceof Number) ||
                            ("boolean".equals(type) && value instanceof Boolean) ||
                            ("array".equals(type) && value instanceof JSONArray) ||
                            ("object".equals(type) && value instanceof JSONObject));
            if (!valid) throw new BridgeException(
                    "BRIDGE_PROPERTY_TYPE_INVALID:" + name, "telemetry property type mismatch");
        }
    }

    /**
     * Non-numeric values and NaN or infinite doubles are dropped silently; negative numbers are
     * clamped, so -3.5 is stored as 0.0.
     */
    private static void copyFiniteNumber(JSONObject source, JSONObject target,
                                         String key) throws JSONException {
        if (!source.has(key) || source.isNull(key)) return;
        Object value = source.opt(key);
        if (!(value instanceof Number)) return;
        double number = ((Number) value).doubleValue();
        if (!Double.isNaN(number) && !Double.isInfinite(number)) target.put(key, Math.max(0d, number));
    }

    /**
     * The window restarts on the first call at least 60 s after it began, so the 241st message
     * inside one window is the first rejected. The counter keeps rising while rejecting, until the
     * window expires.
     */
    private void checkRateLimit() throws BridgeException {
        long now = System.currentTimeMillis();
        if (now - eventWindowStartedAt >= EVENT_WINDOW_MS) {
            eventWindowStartedAt = now;
            eventCount = 0;
        }
        if (++eventCount > MAX_EVENTS_PER_WINDOW)
            throw new BridgeException("BRIDGE_RATE_LIMITED", "too many creative bridge messages");
    }

    private void reject(String code, String reason) {
        // A null reason is passed as "" so listeners always get a non-null string.
        if (listener != null) listener.onRejected(code, reason == null ? "" : reason);
    }

    /**
     * Returns null for an absent key or JSON null; other values are stringified, so node_id 42
     * becomes "42". Length counts UTF-16 chars. The error code is built from the key, so "node_id"
     * yields BRIDGE_NODE_ID_INVALID.
     */
    private static String nullableString(JSONObject object, String key, int max)
            throws BridgeException {
        if (!object.has(key) || object.isNull(key)) return null;
        String value = object.optString(key, null);
        if (value == null || value.length() == 0 || value.length() > max)
            throw new BridgeException("BRIDGE_" + key.toUpperCase(Locale.ROOT) + "_INVALID", key + " is invalid");
        return value;
    }

    /**
     * Round-tripping through JSON text gives a deep copy, so later changes to the caller's object
     * do not reach this bridge.
     */
    private static JSONObject copyObject(JSONObject source) {
        if (source == null) return new JSONObject();
        try { return new JSONObject(source.toString()); }
        catch (JSONException e) { throw new IllegalArgumentException("invalid creative context", e); }
    }

    /**
     * Entries from the Set are kept as given, while array entries are stringified and empty ones
     * dropped. The result cannot be modified, so the allowlists are fixed for the bridge's
     * lifetime.
     */
    private static Set<String> immutableStrings(Set<String> values, JSONArray array) {
        HashSet<String> result = new HashSet<>();
        if (values != null) result.addAll(values);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, null);
                if (value != null && value.length() > 0) result.add(value);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    private static String bridgeJson(String json) {
        return json.replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
