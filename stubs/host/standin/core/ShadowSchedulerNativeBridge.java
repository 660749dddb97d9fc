/*
 * Stand-in for the ad SDK's native core: the load scheduler (natives of group.SchedulerNativeBridge).
 * It runs the plan MediationCore bound (JSON: ad_format and the routes with their timeouts) as a
 * waterfall: one route loads at a time, in plan order; a route that fails, finds no fill or times
 * out hands over to the next; the first fill ends the load: its ad is transferred with a show
 * lease (every ad of a feed format), the others destroyed. When no route is left the load ends
 * without fill. Traces are the "DRAT" frames of internal.runtime.mediation.AdapterEnvelope.
 */
package standin.core;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.tapsdk.tapad.group.SchedulerNativeBridge", isInAndroidSdk = false)
public class ShadowSchedulerNativeBridge {
    private static final long LEASE_TTL_MS = 30 * 60 * 1000L;
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Plan> PLANS = new ConcurrentHashMap<>();

    private static final class Plan {
        final int format;
        final boolean feed;
        final JSONArray routes;
        int next;
        long attempt;

        Plan(JSONObject plan) throws Exception {
            format = MediationCore.adTypeValue(plan.getString("ad_format"));
            feed = plan.getString("ad_format").endsWith("FeedAd");
            routes = plan.getJSONArray("routes");
        }
    }

    @Implementation
    protected static long nativeBegin(byte[] schedulerPlan) {
        try {
            Plan plan = new Plan(new JSONObject(new String(schedulerPlan, StandardCharsets.UTF_8)));
            long id = IDS.incrementAndGet();
            PLANS.put(id, plan);
            return plan.routes.length() > 0 ? id : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    @Implementation
    protected static byte[] nativeStart(long schedulerId) {
        Plan plan = PLANS.get(schedulerId);
        return plan == null ? null : next(plan);
    }

    @Implementation
    protected static byte[] nativeAcceptLoadFact(long schedulerId, long attemptId, int routeKey, int outcome,
                                                 byte[] candidateIngress) {
        Plan plan = PLANS.get(schedulerId);
        if (plan == null) {
            return null;
        }
        synchronized (plan) {
            if (attemptId != plan.attempt) {
                return trace(new ArrayList<>());
            }
            plan.attempt = 0;
            List<String> handles = outcome == 1 ? handles(candidateIngress) : new ArrayList<>();
            if (handles.isEmpty()) {
                return next(plan);
            }
            List<byte[]> frames = new ArrayList<>();
            for (int i = 0; i < handles.size(); i++) {
                boolean keep = i == 0 || plan.feed;
                frames.add(frame(keep ? 8 : 5, plan.format, attemptId, handles.get(i),
                        payload(routeKey, keep ? System.currentTimeMillis() + LEASE_TTL_MS : 0L)));
            }
            frames.add(terminal(plan, true));
            return trace(frames);
        }
    }

    @Implementation
    protected static int nativeClaimExecution(long schedulerId, byte[] trace) {
        return PLANS.containsKey(schedulerId) ? 1 : -1;
    }

    @Implementation
    protected static boolean nativeSettleExecution(long schedulerId, byte[] trace, int completedCount, boolean success) {
        return PLANS.containsKey(schedulerId);
    }

    @Implementation
    protected static void nativeClose(long schedulerId) {
        PLANS.remove(schedulerId);
    }

    /** Loads the next route, or ends without fill. */
    private static byte[] next(Plan plan) {
        synchronized (plan) {
            List<byte[]> frames = new ArrayList<>();
            try {
                if (plan.next < plan.routes.length()) {
                    JSONObject route = plan.routes.getJSONObject(plan.next++);
                    plan.attempt = IDS.incrementAndGet();
                    frames.add(frame(2, plan.format, plan.attempt, "", payload(route.getInt("route_key"),
                            SystemClock.elapsedRealtime() + route.getLong("timeout"))));
                } else {
                    frames.add(terminal(plan, false));
                }
            } catch (Exception e) {
                return null;
            }
            return trace(frames);
        }
    }

    /** The candidate handles of a "DRCI" ingress (SchedulerMechanicalAdapterExecutor.CandidateHandles). */
    private static List<String> handles(byte[] ingress) {
        List<String> handles = new ArrayList<>();
        if (ingress == null || ingress.length < 32) {
            return handles;
        }
        ByteBuffer in = ByteBuffer.wrap(ingress).order(ByteOrder.LITTLE_ENDIAN);
        int count = in.getShort(20) & 0xffff;
        in.position(32);
        for (int i = 0; i < count; i++) {
            byte[] handle = new byte[in.getShort() & 0xffff];
            in.getShort();
            in.get(handle);
            handles.add(new String(handle, StandardCharsets.UTF_8));
        }
        return handles;
    }

    private static byte[] terminal(Plan plan, boolean filled) {
        byte[] payload = new byte[24];
        payload[6] = (byte) (filled ? 1 : 0);
        return frame(9, plan.format, 0L, "", payload);
    }

    /** A command payload: the route key (u32 at 8) and the deadline or lease expiry (i64 at 16). */
    private static byte[] payload(int routeKey, long time) {
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(8, routeKey).putLong(16, time).array();
    }

    private static byte[] frame(int opcode, int format, long attemptId, String handle, byte[] payload) {
        byte[] name = handle.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(26 + name.length + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) opcode).putShort((short) format).putLong(attemptId)
                .putLong(IDS.incrementAndGet()).putShort((short) name.length).putInt(payload.length)
                .put(name).put(payload).array();
    }

    private static byte[] trace(List<byte[]> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('D');
        out.write('R');
        out.write('A');
        out.write('T');
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frames.size()).array(), 0, 4);
        for (byte[] frame : frames) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }
}
