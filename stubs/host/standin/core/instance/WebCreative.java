/*
 * Part of the stand-in for the ad SDK's native core (see AdInstanceExports): an own-network ad's
 * HTML creative (mediation.json: "creative": {"kind": "html", "package_url", "entrypoint"}). At the
 * load the core fetches the zipped package from the ad server over https through the host's asset
 * transfer (HostAPIImpl.assetExecute: a DRAA action, operation 1 (fetch), kind 6 (archive), into a
 * staging file it reserves in its asset directory) and takes the DRAF fact that comes back
 * (nativeSubmitAssetFact): the ad loads once the package is ready, else the load fails. The
 * render puts a web-creative node (type 4) into the view tree and hands it the package's config
 * (contract web-creative-host/v1: the archive's file URI, entry and SHA-256; the actions click and
 * close). What the page sends through its bridge (event 19: instance, surface, message) is
 * answered as the views of the native tree are: ready shows the ad, the click action is the
 * ad's click, the close action its close, a host error onError.
 */
package standin.core.instance;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.core.ShadowDirichletRuntime;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class WebCreative {
    private static final int OPERATION_FETCH = 1;
    private static final int KIND_ARCHIVE = 6;
    private static final int OUTCOME_READY = 1;
    private static final long MAX_BYTES = 1024 * 1024;
    private static final long DEADLINE_MS = 30_000;
    private static final AtomicLong TOKENS = new AtomicLong(1);
    /** Fetches waiting for their fact: transfer token to the creative. */
    private static final Map<Long, WebCreative> FETCHING = new ConcurrentHashMap<>();

    /** The end of the fetch: failure is null when the package is ready. */
    interface Fetched {
        void done(String failure) throws JSONException;
    }

    private final File archive;
    private final String entrypoint;
    private final Fetched fetched;
    private volatile boolean shown;

    WebCreative(int instanceId, String url, String entrypoint, Fetched fetched) throws IOException {
        File root = new File(ShadowDirichletRuntime.assetRoot());
        archive = File.createTempFile("creative-", ".zip", root);
        this.entrypoint = entrypoint;
        this.fetched = fetched;
        long token = TOKENS.getAndIncrement();
        FETCHING.put(token, this);
        AdInstanceExports.host().assetExecute(action(token, instanceId, url, fileUri()));
    }

    /** A DRAF fact of the host's asset transfer; false when no fetch waits for it. */
    static boolean onFact(byte[] fact) {
        ByteBuffer wire = ByteBuffer.wrap(fact).order(ByteOrder.LITTLE_ENDIAN);
        WebCreative creative = fact.length >= 52 ? FETCHING.remove(wire.getLong(8)) : null;
        if (creative == null) {
            return false;
        }
        int outcome = fact[6];
        String failure = outcome == OUTCOME_READY ? null
                : "creative package not fetched (outcome " + outcome + ", HTTP " + wire.getInt(16) + ")";
        // Taken on the runtime queue, where the core's other calls run.
        DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            try {
                creative.fetched.done(failure);
            } catch (JSONException ignored) {
            }
        });
        return true;
    }

    /** The web-creative node with the package's config, below the title bar. */
    void render(HostAPIImpl host, int instanceId, int surface, int parent, float width, float height)
            throws JSONException, IOException {
        int node = AdInstance.view(host, surface, parent, 4, new JSONObject().put("key", "web_creative"), 0, 56, width,
                Math.max(0, height - 56));
        String key = archive.getName().replace(".zip", "");
        JSONObject config = new JSONObject().put("contract", "web-creative-host/v1").put("instance_id", instanceId)
                .put("surface_id", surface)
                .put("package", new JSONObject().put("creative_key", key).put("entrypoint", entrypoint)
                        .put("archive_uri", fileUri()).put("package_hash", sha256())
                        .put("maximum_archive_bytes", MAX_BYTES))
                .put("context", new JSONObject().put("instance_id", instanceId).put("surface_id", surface))
                .put("allowed_actions", new JSONArray().put("click").put("close"))
                .put("allowed_events", new JSONArray())
                .put("network_policy", new JSONObject().put("allowed_hosts", new JSONArray()));
        host.viewSetText(surface, node, config.toString());
    }

    /** A message of the page's bridge, answered as the native tree's views are. */
    void onMessage(AdInstance ad, int surface, JSONObject message) throws JSONException {
        switch (message.optString("type")) {
            case "creative.ready":
                if (!shown) {
                    shown = true;
                    ad.showing(surface);
                }
                break;
            case "creative.action_request":
                ad.onView(surface, "close".equals(message.optString("action")) ? "close" : "click");
                break;
            case "creative.host_error":
                ad.surface(surface, "onError", new JSONObject().put("code", -1).put("message", message.optString("reason")));
                break;
            default:
                break;
        }
    }

    /** The archive's file URI without an authority (file:/path), as the host reads the core's files. */
    private String fileUri() {
        return "file:" + archive.getAbsolutePath();
    }

    void release() {
        archive.delete();
    }

    private String sha256() throws IOException {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(archive.toPath()))) {
                hex.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return hex.toString();
    }

    /** A DRAA action: 48-byte little-endian header, then the source and staging URIs. */
    private static byte[] action(long token, int owner, String source, String staging) {
        byte[] from = source.getBytes(StandardCharsets.UTF_8);
        byte[] to = staging.getBytes(StandardCharsets.UTF_8);
        ByteBuffer wire = ByteBuffer.allocate(48 + from.length + to.length).order(ByteOrder.LITTLE_ENDIAN);
        wire.put((byte) 'D').put((byte) 'R').put((byte) 'A').put((byte) 'A').putShort((short) 1)
                .put((byte) OPERATION_FETCH).put((byte) KIND_ARCHIVE).putLong(token).putLong(owner)
                .putLong(MAX_BYTES).putLong(DEADLINE_MS).putInt(from.length).putInt(to.length).put(from).put(to);
        return wire.array();
    }
}
