/*
 * Part of the stand-in for the ad SDK's native core (see ShadowWasmModule): the auto-ad pools
 * behind the mediation pool buffer (MediationAutoPoolShell). One pool per scope, space and format
 * keeps the ads its loads bring; a take hands out a cached ad that is still valid under a new
 * lease, or waits for a load; a failed load ends the waiting takes (the Java side's default code);
 * a lease event is acknowledged while the lease is current, and every event but "shown" ends the
 * lease and releases the ad. Banners are not refreshed.
 */
package standin.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class AutoPools {
    private static final Map<String, Long> IDS = new HashMap<>();
    private static final Map<Long, Pool> POOLS = new HashMap<>();
    private static long tokens;

    private AutoPools() {
    }

    private static final class Pool {
        final long spaceId;
        final Set<Long> cached = new LinkedHashSet<>();
        final Map<Long, Long> leases = new HashMap<>();
        final Deque<Long> waiting = new ArrayDeque<>();
        long loading;

        Pool(long spaceId) {
            this.spaceId = spaceId;
        }
    }

    static synchronized JSONObject transform(int operation, JSONObject in) {
        try {
            JSONArray commands = new JSONArray();
            if (operation == 1) {
                long spaceId = Long.parseLong(in.getString("space_id"));
                if (spaceId <= 0) {
                    return null;
                }
                String key = in.getString("scope_id") + "/" + spaceId + "/" + in.getString("format");
                Long id = IDS.get(key);
                if (id == null || !POOLS.containsKey(id)) {
                    id = ++tokens;
                    IDS.put(key, id);
                    POOLS.put(id, new Pool(spaceId));
                }
                return MediationCore.result().put("pool_id", id).put("commands", commands);
            }
            Pool pool = POOLS.get(in.getLong("pool_id"));
            if (pool == null) {
                return null;
            }
            switch (operation) {
                case 4: // preload
                    if (pool.cached.isEmpty()) {
                        load(pool, in, commands);
                    }
                    break;
                case 5: { // take
                    long request = ++tokens;
                    commands.put(new JSONObject().put("kind", "request_opened").put("request_token", request));
                    Long handle = null;
                    JSONArray objects = in.getJSONArray("objects");
                    for (int i = 0; handle == null && i < objects.length(); i++) {
                        JSONObject object = objects.getJSONObject(i);
                        long candidate = object.getLong("handle");
                        if (pool.cached.contains(candidate) && object.getBoolean("valid")) {
                            handle = candidate;
                        }
                    }
                    if (handle != null) {
                        deliver(pool, request, handle, commands);
                    } else {
                        pool.waiting.add(request);
                        load(pool, in, commands);
                    }
                    break;
                }
                case 6: { // load result
                    if (in.getLong("load_token") != pool.loading) {
                        break;
                    }
                    pool.loading = 0;
                    JSONArray objects = in.getJSONArray("objects");
                    for (int i = 0; "success".equals(in.getString("status")) && i < objects.length(); i++) {
                        pool.cached.add(objects.getJSONObject(i).getLong("handle"));
                    }
                    while (!pool.waiting.isEmpty() && !pool.cached.isEmpty()) {
                        deliver(pool, pool.waiting.poll(), pool.cached.iterator().next(), commands);
                    }
                    while (!pool.waiting.isEmpty()) {
                        commands.put(new JSONObject().put("kind", "terminal")
                                .put("request_token", pool.waiting.poll()).put("outcome", "failed")
                                .put("reason", in.optString("error_message")));
                    }
                    break;
                }
                case 8: { // lease event
                    long handle = in.getLong("handle");
                    long lease = in.getLong("lease_id");
                    String event = in.getString("event");
                    Long current = pool.leases.get(handle);
                    if (current == null || current != lease) {
                        break;
                    }
                    commands.put(new JSONObject().put("kind", "lease_ack").put("handle", handle)
                            .put("lease_id", lease).put("event", event));
                    if (!"shown".equals(event)) {
                        pool.leases.remove(handle);
                        commands.put(new JSONObject().put("kind", "release").put("handle", handle).put("reason", event));
                    }
                    break;
                }
                case 9: // tick
                    break;
                case 12:
                    POOLS.remove(in.getLong("pool_id"));
                    break;
                default:
                    return null;
            }
            return MediationCore.result().put("commands", commands);
        } catch (Exception e) {
            return null;
        }
    }

    private static void load(Pool pool, JSONObject in, JSONArray commands) throws Exception {
        if (pool.loading != 0) {
            return;
        }
        pool.loading = ++tokens;
        JSONObject request = new JSONObject(in.optJSONObject("load_request") == null
                ? "{}" : in.getJSONObject("load_request").toString()).put("space_id", pool.spaceId);
        commands.put(new JSONObject().put("kind", "load").put("load_token", pool.loading).put("load_request", request));
    }

    private static void deliver(Pool pool, long request, long handle, JSONArray commands) throws Exception {
        pool.cached.remove(handle);
        long lease = ++tokens;
        pool.leases.put(handle, lease);
        commands.put(new JSONObject().put("kind", "deliver").put("request_token", request)
                .put("handle", handle).put("lease_id", lease).put("refresh_delay_ms", 0));
    }
}
