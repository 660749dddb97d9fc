/*
 * Parses a JSON array of bundle descriptors into immutable records and checks whether a parsed
 * record fits the running host. parse walks the array and hands each object to fromJson. fromJson
 * validates fields in a fixed order and returns null at the first failure, with isHttpsUrl and
 * readVersionCode doing the URL and version-code checks. compatibilitySkipReason is applied to a
 * record later. It compares a 64-hex host id and an SDK version code against the record's stored
 * values.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import com.tapsdk.tapad.BundleUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleManifest {

    private static final String TAG = "BundleManifest";

    public final String id;
    public final String url;
    public final long bundleVersionCode;
    public final String sha256;
    public final long sizeBytes;
    public final int minSdkVersionCode;
    public final int maxSdkVersionCode;
    public final String hostCompatibilityId;

    /**
     * matches() demands the whole string be exactly 64 lowercase hex characters, so uppercase
     * input fails; sha256 is lowercased before this check, host ids are not.
     */
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    public BundleManifest(String id, String url, long bundleVersionCode, String sha256, long sizeBytes,
                           int minSdkVersionCode, int maxSdkVersionCode, String hostCompatibilityId) {
        this.id = id;
        this.url = url;
        this.bundleVersionCode = bundleVersionCode;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
        this.hostCompatibilityId = hostCompatibilityId;
    }

    /**
     * Why a downloaded bundle cannot be verified/activated by this host, or null if usable.
     */
    public static String compatibilitySkipReason(BundleManifest m, String hostId, int sdkVersionCode) {
        // Checks run in order and the first failure wins: null record, then a malformed local host
        // id, then a host id mismatch, then the SDK range. For example, with bounds 10..20, sdk 21
        // or sdk 0 both give "sdk_version_out_of_verified_range".
        if (m == null) return "invalid_manifest";
        if (hostId == null || !HEX64.matcher(hostId).matches()) return "local_host_compatibility_unavailable";
        if (!hostId.equals(m.hostCompatibilityId)) return "host_compatibility_mismatch";
        if (sdkVersionCode <= 0 || sdkVersionCode < m.minSdkVersionCode || sdkVersionCode > m.maxSdkVersionCode) {
            return "sdk_version_out_of_verified_range";
        }
        return null;
    }

    /**
     * Parse a manifest JSON array. Entries that fail validation or repeat an id are skipped
     * instead of throwing.
     */
    public static List<BundleManifest> parse(String json) {
        // A null or empty string yields an empty immutable list without invoking the JSON parser.
        if (json == null || json.isEmpty()) return Collections.emptyList();
        List<BundleManifest> out = new ArrayList<>();
        // Only entries that pass validation claim an id, so an invalid first entry does not block
        // a later valid one with the same id; among valid duplicates the first wins.
        Set<String> seen = new HashSet<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Array elements that are not objects (numbers, strings, nulls) are skipped
                // silently.
                if (o == null) continue;
                BundleManifest m = fromJson(o);
                if (m == null) continue;
                if (seen.add(m.id)) {
                    out.add(m);
                } else {
                    warn("skip duplicate bundle id: " + m.id);
                }
            }
        } catch (Throwable t) { // covers JSONException from a malformed top-level array too
            warn("parse failed: " + t);
            // A failure anywhere discards every entry gathered so far, not just the offending one.
            return Collections.emptyList();
        }
        return out;
    }

    private static BundleManifest fromJson(JSONObject o) {
        // Missing fields fall back to "" or 0, which the matching check then rejects, so an absent
        // field skips the entry just like a bad value.
        String id = o.optString("id", "");
        if (!BundleId.isValid(id)) {
            warn(BundleUri.concat("skip entry with invalid id: ", id));
            return null;
        }
        long version = o.optLong("bundle_version_code", 0L);
        if (version <= 0) {
            warn("skip " + id + ": bundle_version_code <= 0");
            return null;
        }
        String url = o.optString("url", "");
        // Only absolute HTTPS URLs are accepted.
        if (!isHttpsUrl(url)) {
            warn("skip " + id + ": url must be an absolute HTTPS URL");
            return null;
        }
        String sha = o.optString("sha256", "").toLowerCase();
        if (!HEX64.matcher(sha).matches()) {
            warn("skip " + id + ": sha256 must be 64 hex chars");
            return null;
        }
        // Declared size must be within 1..16 MiB.
        long size = o.optLong("size_bytes", 0L);
        // 16777216 is 16 × 1024 × 1024 bytes; zero, negative and larger sizes are rejected.
        if (size <= 0 || size > 16777216L) {
            warn("skip " + id + ": size_bytes must be 1..16777216");
            return null;
        }
        Integer minSdk = readVersionCode(o, "min_sdk_version_code");
        Integer maxSdk = readVersionCode(o, "max_sdk_version_code");
        // Equal bounds are allowed, e.g. min 21 and max 21 accept exactly version 21.
        if (minSdk == null || maxSdk == null || minSdk > maxSdk) {
            warn("skip " + id + ": invalid SDK version bounds");
            return null;
        }
        String hostId = o.optString("host_compatibility_id", "");
        if (!HEX64.matcher(hostId).matches()) {
            warn("skip " + id + ": host_compatibility_id must be 64 lowercase hex");
            return null;
        }
        return new BundleManifest(id, url, version, sha, size, minSdk, maxSdk, hostId);
    }

    private static boolean isHttpsUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        try {
            URI u = URI.create(url);
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && !u.getHost().isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    /** A version-code (versionCode / SDK Int) is a positive 32-bit integer; reject 0, negative, >Int.MAX. */
    private static Integer readVersionCode(JSONObject o, String key) {
        // opt returns the raw JSON value, so a quoted "21" or a Double 21.0 fails the instanceof
        // test. 3000000000 arrives as a Long and passes the type test but fails the range test.
        Object v = o.opt(key);
        if (!(v instanceof Integer) && !(v instanceof Long)) return null;
        long l = ((Number) v).longValue();
        if (l <= 0 || l > Integer.MAX_VALUE) return null;
        return (int) l;
    }

    private static void warn(String msg) {
    }
}
