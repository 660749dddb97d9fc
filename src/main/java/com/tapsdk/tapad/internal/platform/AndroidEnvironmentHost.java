/*
 * Gathers optional device facts for a JSON request: installed user packages, a network location,
 * Wi-Fi identifiers, a sensor list and ad-network request facts. Each category is gated by
 * AndroidPrivacyPolicy and by runtime permissions. prefetch starts the slow work: a package query
 * through IoniaIdentityManager, and location updates posted to the main looper. snapshot later
 * answers from whatever that work left in the volatile snapshot fields and the PrivacyFactCache
 * instances, and it never waits. Two generation counters tie asynchronous results to the privacy
 * state that was current when they started, so a policy change or release makes late results be
 * discarded.
 */
package com.tapsdk.tapad.internal.platform;

import android.Manifest;
import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.ionia.IoniaInstalledApps;
import com.tapsdk.tapad.internal.runtime.AndroidDeviceFacts;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.PrivacyFactCache;
import com.tapsdk.tapad.internal.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches and snapshots belong to each instance, while adnController is static and shared by every
 * instance and by the static helpers.
 */
public final class AndroidEnvironmentHost {

    /**
     * Applied after sorting, so a longer list keeps its first 512 names in alphabetical order.
     */
    private static final int MAX_VISIBLE_USER_PACKAGES = 512;
    private static final int MAX_PACKAGE_NAME_CHARS = 256;
    /**
     * 300,000 ms, used both for snapshot freshness and for rejecting wall-clock fixes that are
     * already too old.
     */
    private static final long LOCATION_MAX_AGE_MS = 5 * 60 * 1_000L;
    /**
     * 15,000 ms after location updates are requested, the refresh's timeout runnable stops it.
     */
    private static final long LOCATION_TIMEOUT_MS = 15 * 1_000L;

    private final android.content.Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps package queries to one in flight; it is cleared in the result callback's finally block
     * or when collectInstalledApps throws.
     */
    private final AtomicBoolean packageQueryRunning = new AtomicBoolean();
    /**
     * Bumped on every privacy change and on release; a package result is stored only if this still
     * equals the value captured when its query began.
     */
    private final AtomicLong privacyGeneration = new AtomicLong();
    /**
     * Held as a single Runnable so removeListener in release receives the same object that
     * addListener registered.
     */
    private final Runnable privacyChanged = this::invalidatePrivateFacts;
    /**
     * Bumped by invalidateLocation; posted prefetches, refreshes and snapshots that carry an older
     * value are ignored or stopped.
     */
    private final AtomicLong locationGeneration = new AtomicLong();
    private static volatile TapAdCustomController adnController;
    /**
     * begin hands out a ticket and callers skip collection on a zero ticket; complete records the
     * outcome for that ticket.
     */
    private final PrivacyFactCache<Boolean> packageAttempts = new PrivacyFactCache<>();
    private final PrivacyFactCache<Boolean> locationAttempts = new PrivacyFactCache<>();
    private final PrivacyFactCache<String> bssidCache = new PrivacyFactCache<>();
    private final PrivacyFactCache<String> ssidCache = new PrivacyFactCache<>();
    private final PrivacyFactCache<JSONArray> sensorCache = new PrivacyFactCache<>();
    /**
     * Starts as EMPTY with access version 0, which currentUserPackages never serves because
     * version 0 is treated as no access.
     */
    private volatile PackageSnapshot packageSnapshot = PackageSnapshot.EMPTY;
    private volatile LocationSnapshot latestLocation;
    /**
     * Both this field and locationRefresh are read and written in runnables on the main looper and
     * in listener callbacks delivered there.
     */
    private LocationManager locationManager;
    private LocationRefresh locationRefresh;
    /**
     * Never reset once set, so after release prefetch returns false and snapshot returns an empty
     * object.
     */
    private volatile boolean released;

    /**
     * Passed to collectInstalledApps as a staleness check: a query stays current only while the
     * host is unreleased and neither the privacy generation nor the identity manager's access
     * version has changed since the query began.
     */
    static boolean isPackageQueryCurrent(AndroidEnvironmentHost host, long generation, long accessVersion, IoniaIdentityManager identity) {
        return !host.released && generation == host.privacyGeneration.get() && accessVersion == identity.installedAppsAccessVersion();
    }

    public AndroidEnvironmentHost(android.content.Context context) {
        // A null context stays null, so prefetch then returns false and the collectors return
        // nothing.
        this.context = context == null ? null : context.getApplicationContext();
        // Every policy change now runs invalidatePrivateFacts on this host until release removes
        // the listener.
        AndroidPrivacyPolicy.addListener(privacyChanged);
    }

    public void release() {
        // Set before invalidating, so invalidatePrivateFacts clears every cache rather than only
        // the categories the policy now forbids.
        released = true;
        AndroidPrivacyPolicy.removeListener(privacyChanged);
        invalidatePrivateFacts();
    }

    public static void bindAdnController(TapAdCustomController controller) {
        adnController = controller;
        // The same controller also configures the global privacy policy that every gate in this
        // class reads.
        AndroidPrivacyPolicy.configure(controller);
    }

    public static void refreshAdRequestIdentifierCache(android.content.Context context) {
        AndroidDeviceFacts.refreshAdRequestIdentifierCache(context, adnController);
    }

    public static JSONObject collectAdRequestIdentifiers(android.content.Context context) {
        return AndroidDeviceFacts.collectAdRequestIdentifiers(context, adnController);
    }

    /**
     * Serves as the loader for sensorCache and returns at most 32 entries. allowsSensor is checked
     * again for each sensor, so a policy withdrawal mid-loop ends the list early, and any
     * exception returns the entries gathered so far.
     */
    private JSONArray collectSensorInfo() {
        JSONArray output = new JSONArray();
        if (context == null || released || !AndroidPrivacyPolicy.allowsSensor()) {
            return output;
        }
        try {
            SensorManager sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                if (sensors != null) {
                    for (Sensor sensor : sensors) {
                        if (sensor == null) {
                            continue;
                        }
                        // Reaching 32 entries or losing sensor permission ends the loop; it does
                        // not skip to the next sensor.
                        if (output.length() < 32 && AndroidPrivacyPolicy.allowsSensor()) {
                            output.put(new JSONObject()
                                    .put("name", boundedName(sensor.getName()))
                                    .put("vendor", boundedName(sensor.getVendor()))
                                    .put("type", sensor.getType())
                                    .put("version", sensor.getVersion())
                                    .put("max_range", sensor.getMaximumRange())
                                    .put("resolution", sensor.getResolution())
                                    .put("power", sensor.getPower())
                                    .put("min_delay", sensor.getMinDelay()));
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Sensor information is optional.
        }
        return output;
    }

    /**
     * A null value becomes an empty string and longer text is cut to its first 128 characters; for
     * example, a 200-character vendor keeps 128.
     */
    private static String boundedName(String value) {
        if (value == null) return "";
        return value.substring(0, Math.min(128, value.length()));
    }

    /**
     * Runs only if Wi-Fi state and fine location permissions are both granted. Each requested
     * field gets its own cache ticket, and a zero ticket means that field is not read again on
     * this call.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void collectWifi(JSONObject request, JSONObject response) {
        boolean wantBssid = request.optBoolean("wifi_bssid", false) && AndroidPrivacyPolicy.allowsBssid();
        boolean wantSsid = request.optBoolean("wifi_ssid", false) && AndroidPrivacyPolicy.allowsSsid();
        if (context == null || released || !(wantBssid || wantSsid)) {
            return;
        }
        if (!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                || !PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Clears both caches so a value read under an earlier grant is not served after a
            // permission is revoked.
            bssidCache.invalidate(); ssidCache.invalidate(); return;
        }

        // The ticket is 0 when the field is not wanted or the cache declines a new collection; the
        // finally block completes each ticket, including 0, with the read value or null.
        long bssidTicket = wantBssid ? bssidCache.begin(AndroidPrivacyPolicy.collectionIntervalMs()) : 0L;
        long ssidTicket = wantSsid ? ssidCache.begin(AndroidPrivacyPolicy.collectionIntervalMs()) : 0L;
        String bssid = null;
        String ssid = null;
        try {
            // The system service is fetched only if at least one ticket is nonzero.
            WifiManager manager = (bssidTicket != 0L || ssidTicket != 0L) ? (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE) : null;
            WifiInfo wifiInfo = manager == null ? null : manager.getConnectionInfo();
            // The policy is checked again just before reading, because it can change between begin
            // and this read.
            if (wifiInfo != null && bssidTicket != 0L && AndroidPrivacyPolicy.allowsBssid()) {
                bssid = wifiInfo.getBSSID();
                // An empty value and the fixed value compared here are both stored as no BSSID.
                if (bssid == null || bssid.isEmpty() || "02:00:00:00:00:00".equals(bssid)) {
                    bssid = null;
                }
            }
            if (wifiInfo != null && ssidTicket != 0L && AndroidPrivacyPolicy.allowsSsid()) {
                ssid = wifiInfo.getSSID();
                if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
                    ssid = null;
                } else if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Completion sits in finally so a throwing read still finishes both tickets, and the
            // value is dropped if the policy was withdrawn during the read.
            bssidCache.complete(bssidTicket, AndroidPrivacyPolicy.allowsBssid() ? bssid : null);
            ssidCache.complete(ssidTicket, AndroidPrivacyPolicy.allowsSsid() ? ssid : null);
        }
        try {
            // The response takes what the cache holds after completion, not the local variables,
            // so a call that got a zero ticket still reports the cached value.
            if (wantBssid && AndroidPrivacyPolicy.allowsBssid()) response.put("wifi_bssid", bssidCache.value());
            if (wantSsid && AndroidPrivacyPolicy.allowsSsid()) response.put("wifi_ssid", ssidCache.value());
        } catch (org.json.JSONException ignored) {
        }
    }

    /**
     * Pairs the package names with the identity manager access version they were collected under;
     * they are served only while that version is unchanged.
     */
    public static final class PackageSnapshot {
        static final PackageSnapshot EMPTY = new PackageSnapshot(0L, Collections.emptyList());
        final long accessVersion;
        final List<String> names;

        public PackageSnapshot(long accessVersion, List<String> names) {
            this.accessVersion = accessVersion;
            this.names = names;
        }
    }

    /**
     * A null or non-OK result gives an empty list. Otherwise non-system apps with non-blank names
     * of at most 256 characters are deduplicated, sorted and capped; for example, 600 distinct
     * names yield the first 512 alphabetically, returned unmodifiable.
     */
    public static List<String> visibleUserPackageNames(IoniaInstalledApps.Result result) {
        if (result == null || result.status != IoniaInstalledApps.Status.OK) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (IoniaInstalledApps.App app : result.apps) {
            if (!app.systemApp && app.packageName != null && !app.packageName.trim().isEmpty()) {
                if (app.packageName.length() <= MAX_PACKAGE_NAME_CHARS) {
                    names.add(app.packageName);
                }
            }
        }
        // The insertion order of the set does not matter, because the list is sorted before it is
        // capped.
        ArrayList<String> visible = new ArrayList<>(names);
        Collections.sort(visible);
        if (visible.size() > MAX_VISIBLE_USER_PACKAGES) {
            visible = new ArrayList<>(visible.subList(0, MAX_VISIBLE_USER_PACKAGES));
        }
        return Collections.unmodifiableList(visible);
    }

    /**
     * Returns the snapshot's names only when the current access version is nonzero and equal to
     * the snapshot's version; otherwise it clears the snapshot and returns an empty list.
     */
    private List<String> currentUserPackages() {
        // The volatile field is read once, so the version check and the returned names come from
        // the same snapshot.
        PackageSnapshot snapshot = packageSnapshot;
        long accessVersion = IoniaIdentityManager.getInstance().installedAppsAccessVersion();
        if (accessVersion == 0L || accessVersion != snapshot.accessVersion) {
            // The field is cleared only if no package callback has stored a newer snapshot since
            // the read above.
            if (packageSnapshot == snapshot) packageSnapshot = PackageSnapshot.EMPTY;
            return Collections.emptyList();
        }
        return snapshot.names;
    }

    /**
     * Returns false for a missing context, a null request or a released host, and true otherwise,
     * even when nothing starts. A package query starts only when it is requested and allowed,
     * while a disallowing policy clears package state even for a request that did not ask for
     * packages.
     */
    public boolean prefetch(JSONObject request) {
        if (context == null || request == null || released) {
            return false;
        }
        // Requests that are not ad requests start no collection.
        if (!isAdRequest(request)) return true;
        if (request.optBoolean("installed_packages", false) && AndroidPrivacyPolicy.allowsInstalledApps()) {
            prefetchPackages();
        } else if (!AndroidPrivacyPolicy.allowsInstalledApps()) {
            packageSnapshot = PackageSnapshot.EMPTY; packageAttempts.invalidate();
        }
        if (!locationAllowed()) {
            invalidateLocation();
        } else if (request.optBoolean("location", false)) {
            // The captured generation makes an invalidation between post and run cancel this
            // prefetch.
            long generation = locationGeneration.get();
            mainHandler.post(() -> {
                if (generation == locationGeneration.get()) {
                    prefetchLocationOnMain();
                }
            });
        }
        return true;
    }

    /**
     * Builds the response from cached state only. Ad-network facts are added for any request that
     * asks for them, with bootstrap facts used for non-ad requests; every other field is limited
     * to ad requests.
     */
    public JSONObject snapshot(JSONObject request) throws org.json.JSONException {
        JSONObject response = new JSONObject();
        if (request == null || released) {
            return response;
        }
        if (request.optBoolean("adn_request_facts", false)) {
            JSONObject facts = isAdRequest(request)
                    ? AndroidDeviceFacts.collectAdnRequestFacts(context, adnController)
                    : AndroidDeviceFacts.collectAdnBootstrapRequestFacts(context, adnController);
            response.put("adn_request_facts", facts);
        }
        if (!isAdRequest(request)) return response;
        if (request.optBoolean("installed_packages", false) && AndroidPrivacyPolicy.allowsInstalledApps()) {
            // Yields an empty array unless an earlier prefetch stored a snapshot under the current
            // access version.
            response.put("installed_packages", new JSONArray(currentUserPackages()));
        }
        if (!locationAllowed()) {
            invalidateLocation();
        } else if (request.optBoolean("location", false)) {
            LocationSnapshot snapshot = latestLocation;
            // A fix is served only if it has the current generation, is at most five minutes old,
            // was taken at a permission level no higher than now, and location is still allowed.
            // For example, a fine-level fix (2) is withheld after a downgrade to coarse (1).
            if (snapshot != null
                    && snapshot.generation == locationGeneration.get()
                    && snapshot.isFresh()
                    && snapshot.permissionLevel <= locationPermissionLevel()
                    && locationAllowed()) {
                response.put("geo", snapshot.toJson());
            } else if (latestLocation == snapshot) {
                latestLocation = null;
            }
        }
        collectWifi(request, response);
        if (request.optBoolean("sensors", false) && AndroidPrivacyPolicy.allowsSensor()) {
            // read receives a validity check, the interval and collectSensorInfo as loader; the
            // result is checked against the policy again, and an empty array is left out of the
            // response.
            JSONArray sensors = sensorCache.read(() -> !released && AndroidPrivacyPolicy.allowsSensor(), AndroidPrivacyPolicy.collectionIntervalMs(), this::collectSensorInfo);
            if (AndroidPrivacyPolicy.allowsSensor() && sensors != null && sensors.length() > 0) {
                response.put("sensors", sensors);
            }
        }
        return response;
    }

    /**
     * Starts at most one asynchronous query, gated by packageAttempts. The callback stores a
     * snapshot only if the release flag, the privacy generation, the policy and the access version
     * are all unchanged since the query began.
     */
    private void prefetchPackages() {
        if (released || !AndroidPrivacyPolicy.allowsInstalledApps()) return;
        IoniaIdentityManager identity = IoniaIdentityManager.getInstance();
        // Called for its side effect of dropping a snapshot taken under a different access
        // version.
        currentUserPackages();
        long accessVersion = identity.installedAppsAccessVersion();
        // An access version of 0 means no access to installed apps, so no query is started.
        if (accessVersion == 0L || !packageQueryRunning.compareAndSet(false, true)) {
            return;
        }
        long ticket = packageAttempts.begin(AndroidPrivacyPolicy.collectionIntervalMs());
        // The running flag must be released here, or no later query could ever start.
        if (ticket == 0L) { packageQueryRunning.set(false); return; }
        long generation = privacyGeneration.get();
        try {
            identity.collectInstalledApps(
                    () -> isPackageQueryCurrent(AndroidEnvironmentHost.this, generation, accessVersion, identity),
                    result -> {
                        try {
                            if (!released && generation == privacyGeneration.get()
                                    && AndroidPrivacyPolicy.allowsInstalledApps()
                                    && accessVersion == identity.installedAppsAccessVersion()) {
                                packageSnapshot = new PackageSnapshot(accessVersion, visibleUserPackageNames(result));
                            }
                        } finally {
                            // The finally block records the attempt and frees the running flag
                            // even if building the name list throws.
                            packageAttempts.complete(ticket, true);
                            packageQueryRunning.set(false);
                        }
                    });
        } catch (Throwable ignored) {
            // A synchronous failure records the attempt as false and frees the flag for the next
            // prefetch.
            packageAttempts.complete(ticket, false);
            packageQueryRunning.set(false);
        }
    }

    /**
     * adn_request_facts must be true, and an explicit ad_request flag then decides. For example,
     * {adn_request_facts: true, schema_version: 1, location: true, installed_packages: false}
     * counts as an ad request, and schema_version must come back from opt as an Integer equal to
     * 1.
     */
    private static boolean isAdRequest(JSONObject request) {
        // Without an explicit ad_request flag, a schema 1 request that asks for
        // location and carries a boolean installed_packages entry is an ad request.
        if (!request.optBoolean("adn_request_facts", false)) return false;
        if (request.has("ad_request")) return request.optBoolean("ad_request", false);
        return Integer.valueOf(1).equals(request.opt("schema_version")) &&
                Boolean.TRUE.equals(request.opt("location")) &&
                request.opt("installed_packages") instanceof Boolean;
    }

    /**
     * Runs on every policy change and on release. It always bumps the privacy generation, but it
     * clears only the categories the policy now forbids, or all of them once the host is released.
     */
    private void invalidatePrivateFacts() {
        // A new generation makes pending package queries stale.
        privacyGeneration.incrementAndGet();
        if (released || !AndroidPrivacyPolicy.allowsLocation()) {
            invalidateLocation();
        }
        if (released || !AndroidPrivacyPolicy.allowsInstalledApps()) {
            packageSnapshot = PackageSnapshot.EMPTY; packageAttempts.invalidate();
        }
        if (released || !AndroidPrivacyPolicy.allowsBssid()) bssidCache.invalidate();
        if (released || !AndroidPrivacyPolicy.allowsSsid()) ssidCache.invalidate();
        if (released || !AndroidPrivacyPolicy.allowsSensor()) sensorCache.invalidate();
    }

    private boolean locationAllowed() {
        // Only coarse permission is checked here; the fine level matters only in
        // locationPermissionLevel comparisons.
        return !released && context != null && AndroidPrivacyPolicy.allowsLocation() && PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Returns 2 for fine, 1 for coarse and 0 for none; cached fixes are usable only while their
     * level is no higher than this value.
     */
    private int locationPermissionLevel() {
        if (context == null) return 0;
        if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) return 2;
        if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return 1;
        return 0;
    }

    /**
     * Runs on the main looper with at most one refresh at a time. It caches the last known network
     * fix, then requests updates with no minimum time or distance and arms the 15-second timeout.
     * Any failure stops the refresh, which completes its ticket.
     */
    @SuppressLint("MissingPermission")
    private void prefetchLocationOnMain() {
        if (!locationAllowed()) { invalidateLocation(); return; }
        if (locationRefresh != null) {
            return;
        }

        long ticket = locationAttempts.begin(AndroidPrivacyPolicy.collectionIntervalMs());
        if (ticket == 0L) return;
        LocationRefresh refresh = new LocationRefresh(ticket, locationGeneration.get(), locationPermissionLevel());
        // Stored before the system calls, because allowed() requires locationRefresh to be this
        // refresh and stop() only cleans up the current refresh.
        locationRefresh = refresh;

        try {
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
            }
            if (locationManager == null) {
                refresh.stop();
                return;
            }
            // Only the network provider is used.
            if (!refresh.allowed() || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                refresh.stop();
                return;
            }
            String provider = LocationManager.NETWORK_PROVIDER;
            try {
                // A usable last known fix is cached right away, but updates are still requested
                // below.
                refresh.cache(locationManager.getLastKnownLocation(provider));
            } catch (Throwable ignored) {
                // A missing last known location is not an error.
            }
            if (!refresh.allowed()) {
                refresh.stop();
                return;
            }
            locationManager.requestLocationUpdates(provider, 0L, 0f, refresh, Looper.getMainLooper());
            // The timeout is armed only if the refresh was not already stopped, for example by a
            // callback delivered during requestLocationUpdates.
            if (locationRefresh == refresh) mainHandler.postDelayed(refresh.timeout, LOCATION_TIMEOUT_MS);
        } catch (Throwable ignored) {
            refresh.stop();
        }
    }

    /**
     * Bumps the generation, drops the cached fix and attempt state, and posts the stop to the main
     * looper, where locationRefresh is handled; a refresh started after the bump is left running.
     */
    private void invalidateLocation() {
        locationGeneration.incrementAndGet();
        latestLocation = null;
        locationAttempts.invalidate();
        mainHandler.post(() -> { if (locationRefresh != null && locationRefresh.generation != locationGeneration.get()) locationRefresh.stop(); });
    }

    /**
     * One update session that captures its ticket, the location generation and the permission
     * level at start, and that ends through stop on a usable fix, provider loss, invalidation or
     * timeout.
     */
    public final class LocationRefresh implements LocationListener {
        final long ticket;
        final long generation;
        final int permissionLevel;
        final Runnable timeout = this::stop;

        public LocationRefresh(long ticket, long generation, int permissionLevel) {
            this.ticket = ticket;
            this.generation = generation;
            this.permissionLevel = permissionLevel;
        }

        /**
         * The session stays valid only while it is current, its generation has not been bumped,
         * location is allowed, and permission has not dropped below its start level.
         */
        public boolean allowed() {
            return locationRefresh == this
                    && generation == locationGeneration.get()
                    && locationAllowed()
                    && permissionLevel <= locationPermissionLevel();
        }

        /**
         * Converts and stores the fix, checking allowed() repeatedly because the policy can change
         * on other threads. It returns false for an unusable fix and otherwise reports whether the
         * session is still allowed.
         */
        public boolean cache(Location location) {
            if (!allowed()) return false;
            LocationSnapshot snapshot = LocationSnapshot.from(location, generation, permissionLevel);
            if (snapshot == null || !allowed()) return false;
            LocationSnapshot current = latestLocation;
            // The current fix is kept only when it has the same generation, is fresh, has a level
            // no higher than this one and is newer; otherwise the new snapshot replaces it.
            if (current == null
                    || current.generation != generation
                    || !current.isFresh()
                    || current.permissionLevel > permissionLevel
                    || snapshot.measuredAtMs >= current.measuredAtMs) {
                latestLocation = snapshot;
            }
            // A fix stored just as permission was withdrawn is removed again.
            if (!allowed() && latestLocation == snapshot) latestLocation = null;
            return allowed();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (locationRefresh != this) return;
            if (!allowed()) { stop(); return; }
            // A usable fix ends the session; an unusable one, such as a fix from another provider,
            // keeps it listening until the timeout.
            if (cache(location)) stop();
        }

        @Override public void onProviderDisabled(String provider) { stop(); }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

        /**
         * Always removes the timeout, but only the current refresh clears the field, completes its
         * ticket as true and unregisters itself, so repeated calls have no further effect.
         */
        @SuppressLint("MissingPermission")
        public void stop() {
            mainHandler.removeCallbacks(timeout);
            if (locationRefresh != this) return;
            locationRefresh = null;
            // Every finished refresh counts as an attempt.
            locationAttempts.complete(ticket, true);
            if (locationManager != null) {
                try { locationManager.removeUpdates(this); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * measuredAtMs is on the elapsedRealtime clock, so changes to the wall clock do not affect
     * freshness.
     */
    public static final class LocationSnapshot {
        final double latitude;
        final double longitude;
        final double accuracy;
        final long measuredAtMs;
        final long generation;
        final int permissionLevel;

        public LocationSnapshot(Location location, long measuredAtMs, long generation, int permissionLevel) {
            // Accuracy is 0 when the fix carries none.
            latitude = location.getLatitude(); longitude = location.getLongitude(); accuracy = location.hasAccuracy() ? location.getAccuracy() : 0d; this.measuredAtMs = measuredAtMs; this.generation = generation; this.permissionLevel = permissionLevel;
        }

        /**
         * Rejects null fixes, fixes from other providers, out-of-range or NaN coordinates and
         * invalid accuracy. The elapsed-realtime timestamp is preferred; otherwise wall time is
         * converted. For example, a fix 60,000 ms older than now gets measured = nowElapsed −
         * 60,000.
         */
        public static LocationSnapshot from(Location location, long generation, int permissionLevel) {
            if (location == null
                    || !LocationManager.NETWORK_PROVIDER.equals(location.getProvider())
                    || Double.isNaN(location.getLatitude()) || Math.abs(location.getLatitude()) > 90d
                    || Double.isNaN(location.getLongitude()) || Math.abs(location.getLongitude()) > 180d
                    || (location.hasAccuracy() && (Float.isNaN(location.getAccuracy()) || Float.isInfinite(location.getAccuracy()) || location.getAccuracy() < 0f))) {
                return null;
            }
            long nowElapsed = SystemClock.elapsedRealtime();
            long measured;
            // Negative nanoseconds are rejected, while zero means no elapsed timestamp and falls
            // back to wall time.
            if (location.getElapsedRealtimeNanos() < 0L) return null;
            if (location.getElapsedRealtimeNanos() > 0L) {
                if (location.getElapsedRealtimeNanos() > SystemClock.elapsedRealtimeNanos()) return null;
                measured = location.getElapsedRealtimeNanos() / 1_000_000L;
            } else {
                long now = System.currentTimeMillis();
                if (location.getTime() <= 0L || location.getTime() > now) return null;
                long age = now - location.getTime();
                // A wall-clock fix more than 300,000 ms old is rejected before conversion.
                if (age > LOCATION_MAX_AGE_MS) return null;
                measured = nowElapsed - age;
            }
            LocationSnapshot snapshot = new LocationSnapshot(location, measured, generation, permissionLevel);
            // The freshness check also rejects elapsed-timestamp fixes older than five minutes.
            return snapshot.isFresh() ? snapshot : null;
        }

        public boolean isFresh() {
            // A negative age, meaning a measurement later than now, counts as stale.
            long age = SystemClock.elapsedRealtime() - measuredAtMs;
            return age >= 0L && age <= LOCATION_MAX_AGE_MS;
        }

        public JSONObject toJson() throws org.json.JSONException { return new JSONObject().put("lat", latitude).put("lng", longitude).put("accuracy", accuracy); }
    }
}
