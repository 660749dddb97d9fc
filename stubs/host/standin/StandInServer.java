/*
 * Stand-in for the servers the SDK talks to (not part of this project): one plain HTTP server on
 * 127.0.0.1 (a free port), which GameHost starts for each launch and points the SDK at through the
 * manifest meta-data SDK_API_BASE_URL. It keeps the accounts of the players signed in to the
 * sign-in service, and what the SDK tells it about them, and answers from that. Each server's
 * endpoints are registered by its own class in ROUTES (SignInRoutes, ComplianceRoutes, the own
 * network's ad server AdServerRoutes, ...); the SDK's log server (/openlog/v1/business) and the ad
 * core stand-in's placeholder ad image (/ad/image.png, stubs/host/standin/ad_image.png) are kept
 * here. What the SDK takes only over https (the core bundles a delivery manifest names, creative
 * packages) it reaches on the server's TLS listener (secureUrl), started at the first need, with a
 * key and certificate for 127.0.0.1 that the JDK's keytool makes once a run (tls(), which has the
 * device trust it).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {
    /** The servers' endpoints; a later server adds its registering class here. */
    private static final List<Consumer<StandInServer>> ROUTES = List.of(SignInRoutes::register, ComplianceRoutes::register,
            CloudSaveRoutes::register, LeaderboardRoutes::register, MomentRoutes::register, LandingRoutes::register,
            AdServerRoutes::register, CoreBundleRoutes::register, CreativeRoutes::register);
    /** The placeholder ad image the server serves at /ad/image.png. */
    static final String AD_IMAGE = "stubs/host/standin/ad_image.png";
    private static final List<StandInServer> RUNNING = new CopyOnWriteArrayList<>();
    private static SSLContext tls;

    /** Answers one request with its JSON (a JSONObject or JSONArray), a web page (a String) or a file
     * (bytes, typed by the path's extension or by Request.contentType), or
     * throws Failure. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String path;
        /** The path and query as sent (still encoded). */
        public final String target;
        public final Map<String, String> query = new HashMap<>();
        public final JSONObject body;
        private final HttpExchange exchange;
        private long pauseMs;

        Request(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            target = exchange.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw);
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Answers bytes as this type instead of a PNG image. */
        public void contentType(String type) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }

        /** Sends the answer in two halves this long apart, as a slow network does. */
        public void pace(long pauseMs) {
            this.pauseMs = pauseMs;
        }

        private static String decode(String value) {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        }
    }

    /** An error answer: HTTP [status] with the error word and message. */
    public static final class Failure extends RuntimeException {
        final int status;
        final String error;

        public Failure(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /** A player of the sign-in service, and what the servers keep about them. */
    public static final class Account {
        public final String openId;
        public final String unionId;
        public final String name;
        public final String kid = UUID.randomUUID().toString();
        public final String macKey = UUID.randomUUID().toString();
        /** The lower bound of the player's age range. */
        public int ageLimit;
        /** For the game's anti-addiction server: unverified, reviewing or verified. */
        public String identity = "unverified";
        public String complianceToken;
        public int playedSeconds;

        Account(int number, String name, int ageLimit) {
            openId = "open-" + number;
            unionId = "union-" + number;
            this.name = name;
            this.ageLimit = ageLimit;
        }

        @Override
        public String toString() {
            return name + " (" + openId + ", " + unionId + ", from age " + ageLimit + ", " + identity + ")";
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("open_id", openId).put("union_id", unionId).put("name", name)
                    .put("avatar", "https://avatar.example/" + openId + ".png")
                    .put("access_token", new JSONObject().put("kid", kid).put("mac_key", macKey));
        }
    }

    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    /** The game's anti-addiction settings (ComplianceRoutes): the youngest age it allows, the
     * seconds a day players under 18 may play, and whether manual verification is on. */
    public int minAge;
    public int minorSecondsPerDay;
    public boolean manualVerify;
    /** The game's leaderboards (LeaderboardRoutes), id to name, as its maker set them up. */
    public final Map<String, String> leaderboards = new ConcurrentHashMap<>();
    /** What the log server was sent: one JSON object per business event. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** What the own network's ad server (AdServerRoutes) was asked: one JSON object per request. */
    public final List<JSONObject> adRequests = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger finished = new AtomicInteger();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
    });
    private HttpsServer https;
    private Account player;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        route("POST", "/openlog/v1/business", true, request -> {
            logs.add(request.body);
            return new JSONObject();
        });
        // The ad core's stand-in shows this placeholder as the image of ads that have none of their own.
        route("GET", "/ad/image.png", false, request -> Files.readAllBytes(Paths.get(AD_IMAGE)));
        ROUTES.forEach(routes -> routes.accept(this));
        http.start();
        RUNNING.add(this);
    }

    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Requests taken so far, negative while one is being answered (GameHost waits for them). */
    public int activity() {
        int done = finished.get();
        return started.get() == done ? done : -1;
    }

    public synchronized void stop() {
        RUNNING.remove(this);
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    /** The same address on the TLS listener, for an address on a running stand-in server; else url. */
    public static String secureUrl(String url) {
        for (StandInServer server : RUNNING) {
            if (url.startsWith(server.baseUrl() + "/")) {
                return server.secureBaseUrl() + url.substring(server.baseUrl().length());
            }
        }
        return url;
    }

    private synchronized String secureBaseUrl() {
        if (https == null) {
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.setExecutor(executor);
            https.createContext("/", this::serve);
            https.start();
        }
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    /** The TLS listener's key and certificate (for 127.0.0.1, made by keytool once a run), which the device trusts. */
    public static synchronized SSLContext tls() {
        if (tls == null) {
            try {
                File file = File.createTempFile("standin-tls", ".p12");
                file.delete();
                file.deleteOnExit();
                char[] password = "standin".toCharArray();
                Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "standin",
                        "-alias", "standin", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                        "-validity", "2").redirectErrorStream(true).start();
                keytool.getInputStream().readAllBytes();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    keys.load(in, password);
                }
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
                // The device trusts it: the default trust store (okhttp's) and HttpsURLConnection's.
                File store = File.createTempFile("standin-trust", ".p12");
                store.deleteOnExit();
                try (OutputStream out = new FileOutputStream(store)) {
                    trusted.store(out, password);
                }
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
                System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, password);
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(trusted);
                // Robolectric's Conscrypt when installed, the device's TLS (the JDK's own TLS fails with it).
                SSLContext context = Security.getProvider("Conscrypt") != null
                        ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
                tls = context;
            } catch (Exception e) {
                throw new IllegalStateException("no TLS key for the stand-in server", e);
            }
        }
        return tls;
    }

    /**
     * Registers [handler] for [method] [path]. A Failure is answered with its status and {"code",
     * "error", "msg"}; with [envelope] (the SDK kit's TapHttp clients) every answer is wrapped in
     * {"success": status is 200, "data": answer}.
     */
    public void route(String method, String path, boolean envelope, Handler handler) {
        routes.put(method + " " + path, new Route(envelope, handler));
    }

    /**
     * Makes a new player, aged from [ageLimit] up, the one signed in to the sign-in service: the
     * next Allow signs the game in as them.
     */
    public Account player(String name, int ageLimit) {
        player = new Account(accounts.size() + 1, name, ageLimit);
        accounts.add(player);
        return player;
    }

    /** The player signed in to the sign-in service; an adult "Player 1" until one is made. */
    public Account player() {
        return player != null ? player : player("Player " + (accounts.size() + 1), 18);
    }

    /** Sets up the game's leaderboard [id], named [name], with no scores yet. */
    public void leaderboard(String id, String name) {
        leaderboards.put(id, name);
    }

    public Account accountWhere(java.util.function.Predicate<Account> test, String what) {
        return accounts.stream().filter(test).findFirst()
                .orElseThrow(() -> new Failure(404, "not_found", "no account with this " + what));
    }

    private record Route(boolean envelope, Handler handler) {
    }

    private void serve(HttpExchange exchange) throws IOException {
        started.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            finished.incrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Route route = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        int status = 200;
        Object answer;
        Request request = null;
        try {
            try {
                if (route == null) {
                    throw new Failure(404, "not_found", "no such endpoint");
                }
                request = new Request(exchange);
                answer = route.handler.handle(request);
            } catch (Exception e) {
                Failure failure = e instanceof Failure ? (Failure) e : new Failure(500, "server_error", e.toString());
                status = failure.status;
                answer = new JSONObject().put("code", status).put("error", failure.error).put("msg", failure.getMessage());
            }
            if (route != null && route.envelope) {
                answer = new JSONObject().put("success", status == 200).put("data", answer);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            String fileType = URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[]
                    ? (fileType == null ? "application/octet-stream" : fileType)
                    : answer instanceof String ? "text/html; charset=utf-8" : "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        int half = request != null && request.pauseMs > 0 ? bytes.length / 2 : bytes.length;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, 0, half);
            out.flush();
            if (half < bytes.length) {
                Thread.sleep(request.pauseMs);
                out.write(bytes, half, bytes.length - half);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
