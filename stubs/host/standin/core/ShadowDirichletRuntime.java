/*
 * Stand-in for the ad SDK's native core library (the natives of DirichletRuntime), under the
 * Robolectric host: the runtime pointer, the bundles and modules, the host API and the events the
 * host hands in, the asset runtime's directory and facts, and the publisher settings. A bundle is taken when it carries the "DRCH" header
 * and a version at or above the floor (the stand-in bundle ships as the asset
 * stubs/host/assets/dirichlet/bundles/core.drch); a module loads from a taken bundle. The "core"
 * module's exports are ShadowWasmModule; the host's HTTP answers go to the request's asker
 * (OwnNetworkAdServer). Switched on in src/test/resources/robolectric.properties.
 */
package standin.core;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.core.instance.AdInstanceExports;
import standin.core.instance.OwnNetworkAdServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = DirichletRuntime.class, isInAndroidSdk = false)
public class ShadowDirichletRuntime {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Set<String> BUNDLES = ConcurrentHashMap.newKeySet();
    private static final JSONObject SETTINGS = new JSONObject();
    private static volatile HostAPIImpl host;
    private static volatile String assetRoot;

    /** The host API the runtime handed in: the core's way back into Java (callbackNative). */
    static HostAPIImpl host() {
        return host;
    }

    @Implementation
    protected long nativeInit(int scratchBytes) {
        return HANDLES.incrementAndGet();
    }

    /** The asset runtime's directory (the runtime's cache/dirichlet/assets-v1), made at its start. */
    public static String assetRoot() {
        return assetRoot;
    }

    @Implementation
    protected boolean nativeInitAssetRuntime(long ptr, String cacheDir) {
        assetRoot = cacheDir;
        return new java.io.File(cacheDir).isDirectory() || new java.io.File(cacheDir).mkdirs();
    }

    /** The host's asset transfer facts go to the fetch that waits for them. */
    @Implementation
    protected boolean nativeSubmitAssetFact(long ptr, byte[] fact) {
        return AdInstanceExports.assetFact(fact);
    }

    @Implementation
    protected void nativeSetHostAPI(long ptr, HostAPIImpl hostAPI) {
        host = hostAPI;
    }

    @Implementation
    protected void nativeDestroy(long ptr) {
        BUNDLES.clear();
        host = null;
    }

    @Implementation
    protected boolean nativeLoadBundle(long ptr, String bundleId, byte[] bundle, long floor, int abi,
                                       int loaderAbi, int source) {
        if (bundle == null || bundle.length < 88
                || !"DRCH".equals(new String(bundle, 0, 4, StandardCharsets.US_ASCII))) {
            return false;
        }
        long version = ByteBuffer.wrap(bundle, 80, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        if (version <= 0 || version < floor) {
            return false;
        }
        BUNDLES.add(bundleId);
        return true;
    }

    @Implementation
    protected long nativeLoadModuleFromBundle(long ptr, String bundleId, String entry, String moduleName, int domain) {
        return BUNDLES.contains(bundleId) ? HANDLES.incrementAndGet() : 0L;
    }

    /** The host's events go to the ad instances, whose views they concern. */
    @Implementation
    protected void nativeDispatchEvent(long ptr, int type, int[] args, String payload) {
        AdInstanceExports.dispatchEvent(type, args, payload);
    }

    /**
     * The host's answer to the core's HTTP request (HostAPIImpl.httpRequest): it hands the
     * transport code (0: answered) in status and the HTTP status in flags.
     */
    @Implementation
    protected boolean nativeDispatchHttpResponse(long ptr, int requestId, int status, int flags, String headers,
                                                 byte[] body) {
        return OwnNetworkAdServer.response(requestId, status, flags, body);
    }

    @Implementation
    protected boolean nativeInitPricingPolicyStore(long ptr, String storeDir) {
        return true;
    }

    @Implementation
    protected boolean nativeInitSchedulerPolicyStore(long ptr, String storeDir) {
        return true;
    }

    @Implementation
    protected static String nativePublisherSettingsSnapshot() {
        synchronized (SETTINGS) {
            return SETTINGS.toString();
        }
    }

    /** Keeps one publisher setting; the value must be JSON. */
    @Implementation
    protected static boolean nativePutPublisherSetting(String key, String valueJson) {
        if (key == null || key.isEmpty() || valueJson == null) {
            return false;
        }
        try {
            Object value = new JSONTokener(valueJson).nextValue();
            synchronized (SETTINGS) {
                SETTINGS.put(key, value);
            }
            return true;
        } catch (Exception notJson) {
            return false;
        }
    }
}
