/*
 * Stand-in for the ad SDK's native core: the adapter registry (natives of
 * group.config.AdapterRegistryNativeBridge). A network whose platform is supported and whose SDK is
 * present is initialized (with a version advisory when its SDK is not the pinned version); any
 * other is skipped as unavailable. An initialize that succeeds publishes the network, one that
 * fails revokes it (reason 10); the batch is terminal once every network has settled. Closing
 * releases the published networks.
 */
package standin.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "com.tapsdk.tapad.group.config.AdapterRegistryNativeBridge", isInAndroidSdk = false)
public class ShadowAdapterRegistryNativeBridge {
    private static final AtomicLong SESSIONS = new AtomicLong();
    private static final AtomicInteger TOKENS = new AtomicInteger();
    private static final Map<Long, Session> OPEN = new ConcurrentHashMap<>();

    private static final class Session {
        final int[] facts;
        final String[] versions;
        final Map<Integer, Integer> pending = new LinkedHashMap<>();
        final List<Integer> ready = new ArrayList<>();
        int failed;
        int unavailable;

        Session(int[] facts, String[] versions) {
            this.facts = facts;
            this.versions = versions;
        }

        /** [status, terminal, ready, failed, unavailable, count, commands (5 ints each)...]. */
        int[] batch(List<int[]> commands) {
            int networks = facts.length / 5;
            int[] raw = new int[6 + commands.size() * 5];
            raw[1] = ready.size() + failed + unavailable == networks ? 1 : 0;
            raw[2] = ready.size();
            raw[3] = failed;
            raw[4] = unavailable;
            raw[5] = commands.size();
            for (int i = 0; i < commands.size(); i++) {
                System.arraycopy(commands.get(i), 0, raw, 6 + i * 5, 5);
            }
            return raw;
        }
    }

    @Implementation
    protected static long nativeBegin(int[] facts, String[] versions) {
        if (facts == null || versions == null || facts.length % 5 != 0 || versions.length != facts.length / 5 * 3) {
            return -9504;
        }
        long id = SESSIONS.incrementAndGet();
        OPEN.put(id, new Session(facts, versions));
        return id;
    }

    @Implementation
    protected static synchronized int[] nativeInitialCommands(long handle) {
        Session session = OPEN.get(handle);
        if (session == null) {
            return null;
        }
        List<int[]> commands = new ArrayList<>();
        for (int i = 0; i < session.facts.length / 5; i++) {
            int network = session.facts[i * 5];
            int flags = session.facts[i * 5 + 4];
            if ((flags & 3) == 3) {
                int token = TOKENS.incrementAndGet();
                session.pending.put(token, network);
                boolean advisory = !session.versions[i * 3].equals(session.versions[i * 3 + 1]);
                commands.add(new int[]{network, 1, 0, token, advisory ? 1 : 0});
            } else {
                session.unavailable++;
                commands.add(new int[]{network, 4, (flags & 1) == 0 ? 1 : 2, 0, 0});
            }
        }
        return session.batch(commands);
    }

    @Implementation
    protected static synchronized int[] nativeApply(long handle, int lifecycleToken, boolean succeeded) {
        Session session = OPEN.get(handle);
        Integer network = session == null ? null : session.pending.remove(lifecycleToken);
        if (network == null) {
            return new int[]{-9504};
        }
        if (succeeded) {
            session.ready.add(network);
        } else {
            session.failed++;
        }
        List<int[]> commands = new ArrayList<>();
        commands.add(new int[]{network, succeeded ? 2 : 3, succeeded ? 0 : 10, lifecycleToken, 0});
        return session.batch(commands);
    }

    @Implementation
    protected static synchronized int[] nativeClose(long handle) {
        Session session = OPEN.remove(handle);
        if (session == null) {
            return null;
        }
        List<int[]> commands = new ArrayList<>();
        for (int network : session.ready) {
            commands.add(new int[]{network, 5, 0, 0, 0});
        }
        return session.batch(commands);
    }

    @Implementation
    protected static void nativeAbort(long handle) {
        OPEN.remove(handle);
    }
}
