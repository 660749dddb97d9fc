/*
 * Stand-in for the ad SDK's native core (the natives of FallbackPresentationRuntime) under the
 * Robolectric host: the fallback presentation's state machine. A session starts from the display
 * spec the core snapshot (AdInstanceExports.fallbackDisplaySnapshot) and presents the built-in
 * fallback (arm the watchdog, render with the spec's close delay); close, a renderer failure, the
 * watchdog and destroy each end it with their terminal reason. Batches are the little-endian
 * effect batches FallbackPresentationRuntime decodes. Switched on in robolectric.properties.
 */
package standin.core.instance;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationRuntime", isInAndroidSdk = false)
public class ShadowFallbackPresentationRuntime {
    private static final int PRESENTING = 1;
    private static final int TERMINAL = 2;
    private static final int ARM_WATCHDOG = 1;
    private static final int RENDER_BUILTIN = 2;
    private static final int TERMINATE = 3;
    /** Terminal reason per event opcode: 2 close, 3 renderer failed, 4 watchdog, 5 destroy. */
    private static final int[] REASONS = {0, 0, 1, 5, 2, 6};
    private static final Map<Long, Integer> SESSIONS = new ConcurrentHashMap<>();

    /** The display spec, or null when the bytes are not one. */
    static JSONObject spec(byte[] bytes) {
        try {
            JSONObject spec = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            return spec.optInt("schema") == 1 && spec.optInt("watchdog_ms") > 0 ? spec : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static int nativeStart(int instanceId, int surfaceId, long startWallMs, byte[] specBytes, byte[] output) {
        JSONObject spec = spec(specBytes);
        if (spec == null) {
            SESSIONS.put(key(instanceId, surfaceId), TERMINAL);
            return batch(output, TERMINAL, TERMINATE, 3);
        }
        SESSIONS.put(key(instanceId, surfaceId), PRESENTING);
        return batch(output, PRESENTING, ARM_WATCHDOG, spec.optInt("watchdog_ms"),
                RENDER_BUILTIN, Math.max(0, spec.optInt("close_delay_ms")));
    }

    @Implementation
    protected static int nativeEvent(int instanceId, int surfaceId, int opcode, int value, byte[] output) {
        long key = key(instanceId, surfaceId);
        Integer state = SESSIONS.get(key);
        if (state == null || opcode < 2 || opcode > 5) {
            return -2;
        }
        if (opcode == 5) {
            SESSIONS.remove(key);
        } else {
            SESSIONS.put(key, TERMINAL);
        }
        return state == PRESENTING ? batch(output, TERMINAL, TERMINATE, REASONS[opcode]) : batch(output, TERMINAL);
    }

    private static long key(int instanceId, int surfaceId) {
        return ((long) instanceId << 32) | (surfaceId & 0xffffffffL);
    }

    /** Writes the batch: a 16-byte header, then each effect (opcode, value) with a 4-byte payload. */
    private static int batch(byte[] output, int state, int... effects) {
        int count = effects.length / 2;
        int length = 16 + 12 * count;
        ByteBuffer out = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(1481003588).putShort((short) 1).put((byte) state).put((byte) 0)
                .putShort((short) count).putShort((short) 0).putInt(length);
        for (int i = 0; i < count; i++) {
            out.putShort((short) effects[2 * i]).putShort((short) 0).putInt(4).putInt(effects[2 * i + 1]);
        }
        return length;
    }
}
