/*
 * Sends HTTP requests through two OkHttp clients and reports results on the Android main thread.
 * Requests with a positive id are tracked: each is registered in mCalls with the client that
 * issued it, its body is read, and the error code, HTTP status, Location header and body go to the
 * ResponseCallback. Ids of zero or below run on the untracked client and produce no callback.
 * Cancelling or superseding a tracked id swaps mClient for a copy with a fresh pool under
 * mControlledClientLock, and the old client's pool is evicted once it is no longer current. Each
 * request carries a RequestTiming tag that TimingEventListener fills phase by phase and that log
 * closes exactly once.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.CoreMessageFormatter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpClient {

  private static final String TAG = "HttpClient";
  private static final MediaType BINARY = MediaType.parse("application/octet-stream");
  /**
   * Volatile so that the double-checked getInstance never hands out a partly constructed instance.
   */
  private static volatile HttpClient sInstance;
  /**
   * Current client for tracked requests. It is replaced only under mControlledClientLock, but is
   * read without the lock in evictRetiredClientIfIdle, cancelAll and shutdown, hence volatile.
   */
  private volatile OkHttpClient mClient;
  /**
   * Never replaced. It is built from mClient, so it inherits the timing listener factory and
   * timeouts, but it has its own pool, so rotating or evicting the tracked pool leaves it alone.
   */
  private final OkHttpClient mFireAndForgetClient;
  /**
   * Guards the remove, rotate and put sequence on mCalls and mClient, so a cancel and a new
   * request for the same id cannot interleave.
   */
  private final Object mControlledClientLock = new Object();
  /**
   * Maps a tracked id to its live call. Cancel, supersede, cancelAll or completion removes the
   * entry, and only a completion that wins the removal reports to the callback.
   */
  private final ConcurrentHashMap<Integer, ActiveCall> mCalls = new ConcurrentHashMap<>();
  private final Handler mMainHandler = new Handler(Looper.getMainLooper());
  /**
   * Read once per postComplete. While it is null, tracked results are dropped without notice.
   */
  private ResponseCallback mCallback;

  /**
   * Each client keeps at most 5 idle connections, each for 5 minutes.
   */
  public HttpClient() {
    // Tracked requests do not follow redirects; the Location header is handed
    // to the callback instead.
    mClient = new OkHttpClient.Builder()
      .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
      .eventListenerFactory(new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {
          // Both request paths in this class tag requests with a RequestTiming. Any other request
          // gets the no-op listener.
          Object tag = call.request().tag();
          if (tag instanceof RequestTiming) {
            return new TimingEventListener((RequestTiming) tag);
          }
          return EventListener.NONE;
        }
      })
      .connectTimeout(12, TimeUnit.SECONDS)
      .readTimeout(25, TimeUnit.SECONDS)
      .writeTimeout(25, TimeUnit.SECONDS)
      .retryOnConnectionFailure(false)
      .followRedirects(false)
      .followSslRedirects(false)
      .build();
    // callTimeout caps the whole untracked call at 35 seconds, including every retry and redirect.
    mFireAndForgetClient = mClient.newBuilder()
      .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
      .callTimeout(35, TimeUnit.SECONDS)
      // Untracked requests retry and follow redirects.
      .retryOnConnectionFailure(true)
      .followRedirects(true)
      .followSslRedirects(true)
      .build();
  }

  /**
   * Logging comes before the cancel. Because RequestTiming logs only once, the line records
   * "cancelled" with the reason, and the failure callback OkHttp raises afterwards adds no second
   * entry.
   */
  private void cancelActiveCall(ActiveCall activeCall, String reason) {
    if (activeCall == null) {
      return;
    }
    activeCall.timing.logCancelled(reason);
    activeCall.call.cancel();
    evictRetiredClientIfIdle(activeCall.client);
  }

  /**
   * Decides whether a finished call may report. Untracked ids always pass. A tracked call passes
   * only if its own entry is still mapped and this call removes it. Example: request A under id 7
   * is superseded by B; A's failure then runs remove(7, A), which is false because 7 maps to B, so
   * A stays silent.
   */
  private boolean completePhysicalCall(int requestId, ActiveCall activeCall) {
    return !shouldDispatchResponse(requestId)
      || (activeCall != null && mCalls.remove(requestId, activeCall));
  }

  /**
   * Returns -1 when either stamp is unset (0) or when the end comes before the start. Example:
   * start 1_000_000 ns and end 3_500_000 ns give 2 ms, because the value is truncated.
   */
  private static long elapsedMs(long startNs, long endNs) {
    if (startNs <= 0 || endNs <= 0 || endNs < startNs) {
      return -1;
    }
    return TimeUnit.NANOSECONDS.toMillis(endNs - startNs);
  }

  private void evictRetiredClientIfIdle(OkHttpClient retiredClient) {
    // Only clients that have been rotated out get their pool evicted.
    if (retiredClient != null && retiredClient != mClient) {
      // evictAll closes only idle connections. A connection still in use is left in place and gets
      // dropped by a later call here, after its request releases it.
      retiredClient.connectionPool().evictAll();
    }
  }

  /**
   * The caller must hold mControlledClientLock. The client is rotated only while the given client
   * is still current, so cancelling two calls from the same generation rotates once and the second
   * call returns null. Calls already running stay on the retired client.
   */
  private OkHttpClient rotateControlledClientLocked(OkHttpClient expectedClient) {
    if (expectedClient == null || expectedClient != mClient) {
      return null;
    }
    OkHttpClient retiredClient = mClient;
    mClient = retiredClient.newBuilder()
      .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
      .build();
    return retiredClient;
  }

  // 5 = cancelled, 2 = timeout, 3 = unknown host, 4 = TLS, 1 = other transport failure.
  public static int classifyTransportError(IOException error, boolean callCanceled) {
    if (callCanceled) {
      return 5;
    }

    Throwable cursor = error;
    while (cursor != null) {
      if (cursor instanceof SocketTimeoutException
          || (cursor instanceof InterruptedIOException && containsTimeout(cursor.getMessage()))) {
        return 2;
      }
      if (cursor instanceof UnknownHostException) {
        return 3;
      }
      if (cursor instanceof SSLException) {
        return 4;
      }
      cursor = cursor.getCause();
    }
    return 1;
  }

  private static boolean containsTimeout(String message) {
    // Lower-casing with Locale.US makes the match ignore case. A null message never counts as a
    // timeout.
    return message != null && message.toLowerCase(java.util.Locale.US).contains("timeout");
  }

  /**
   * Double-checked locking. The constructor is public, so other instances can still be created
   * directly.
   */
  public static HttpClient getInstance() {
    if (sInstance == null) {
      synchronized (HttpClient.class) {
        if (sInstance == null) {
          sInstance = new HttpClient();
        }
      }
    }
    return sInstance;
  }

  public void setCallback(ResponseCallback callback) {
    this.mCallback = callback;
  }

  public void get(final int httpRequestId, final String url, final String headersJson) {
    request(httpRequestId, /*method=*/0, url, headersJson, null);
  }

  /**
   * A null string is sent as an empty body. Otherwise the text is encoded as UTF-8 and goes out as
   * method 1.
   */
  public void post(final int httpRequestId, final String url,
                   final String headersJson, final String postData) {
    request(httpRequestId, /*method=*/1, url, headersJson,
      postData != null ? postData.getBytes(StandardCharsets.UTF_8) : new byte[0]);
  }

  /**
   * Returns 1 if the id was tracked and is now cancelled, and 0 if it was unknown or already
   * completed. The cancelled call's own callback finds its entry gone and reports nothing.
   */
  public int cancel(final int httpRequestId) {
    ActiveCall activeCall;
    OkHttpClient retiredClient;
    synchronized (mControlledClientLock) {
      // Removing the call and rotating its client happen as one step.
      activeCall = mCalls.remove(httpRequestId);
      if (activeCall == null) {
        return 0;
      }
      // Later requests then start on a fresh pool, and the pool of the cancelled call's generation
      // can be evicted.
      retiredClient = rotateControlledClientLocked(activeCall.client);
    }
    cancelActiveCall(activeCall, "core_cancel");
    evictRetiredClientIfIdle(retiredClient);
    return 1;
  }

  // Cancels every tracked call and everything queued on both clients.
  public void cancelAll() {
    // The list is copied and cleared under the lock, so failure callbacks from these calls find no
    // entry and stay silent. The calls themselves are cancelled outside the lock. mClient is not
    // rotated here.
    List<ActiveCall> calls;
    synchronized (mControlledClientLock) {
      calls = new ArrayList<>(mCalls.values());
      mCalls.clear();
    }
    for (ActiveCall activeCall : calls) {
      cancelActiveCall(activeCall, "client_shutdown");
    }
    // Also cancels untracked and encoded-post calls. The encoded-post callback still gets
    // onError(-1) for each of them.
    mClient.dispatcher().cancelAll();
    mFireAndForgetClient.dispatcher().cancelAll();
  }

  /**
   * Method 0 is GET and 1 is POST. Any other method, or a URL that cannot be parsed, reports error
   * code 6 without sending anything.
   */
  public void request(final int httpRequestId, final int method, final String url,
                      final String headersJson, final byte[] postData) {
    // Created before the URL is parsed, so even an early error has a timing to log.
    RequestTiming timing = new RequestTiming(httpRequestId, url);

    Request.Builder requestBuilder;
    try {
      // OkHttp rejects malformed or non-HTTP(S) URLs with IllegalArgumentException, and its
      // message becomes the logged error.
      requestBuilder = new Request.Builder().url(url);
    } catch (IllegalArgumentException e) {
      postComplete(
        httpRequestId,
        6,
        0,
        "",
        new byte[0],
        timing,
        e.getMessage()
      );
      return;
    }
    // The tag is how the listener factory in the constructor finds this timing.
    requestBuilder.tag(timing);
    switch (method) {
      case 0:
        requestBuilder.get();
        break;
      case 1:
        // The body's media type comes from a case-insensitive Content-Type key in the header JSON.
        // If the key is missing or empty, application/octet-stream is used.
        String contentType = getHeaderValue(headersJson, "Content-Type");
        if (contentType == null || contentType.isEmpty()) {
          contentType = "application/octet-stream";
        }
        RequestBody body = RequestBody.create(
          MediaType.parse(contentType),
          postData != null ? postData : new byte[0]
        );
        requestBuilder.post(body);
        break;
      default:
        if (shouldDispatchResponse(httpRequestId) && mCallback != null) {
          postComplete(
            httpRequestId,
            6,
            0,
            "",
            new byte[0],
            timing,
            CoreMessageFormatter.format("Unsupported HTTP method: ", method)
          );
        }
        return;
    }

    // Every JSON key becomes a header. JSON that cannot be parsed adds none.
    addHeaders(requestBuilder, headersJson);

    executeRequest(httpRequestId, requestBuilder.build(), timing);
  }

  /**
   * After cancelAll, idle connections in both current pools are closed. The clients themselves
   * stay usable.
   */
  public void shutdown() {
    cancelAll();
    mClient.connectionPool().evictAll();
    mFireAndForgetClient.connectionPool().evictAll();
  }

  /**
   * Posts bytes with the tap_cryptor content encoding on the fire-and-forget
   * client and reports the result on the main thread.
   */
  public void post(String url, byte[] data, final Callback callback) {
    RequestBody body = RequestBody.create(BINARY, data != null ? data : new byte[0]);
    // Id 0 only labels the timing. This path does not touch mCalls or the ResponseCallback.
    final RequestTiming timing = new RequestTiming(0, url);
    Request request = new Request.Builder()
      .url(url)
      .post(body)
      .addHeader("Content-Type", "application/octet-stream")
      .addHeader("Content-Encoding", "tap_cryptor")
      .tag(timing)
      .build();
    // Stamped before newCall, so queueMs covers the time waiting in the dispatcher until
    // callStart.
    timing.markEnqueued();

    Call call = mFireAndForgetClient.newCall(request);
    call.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        if (callback != null) {
          // Code -1 marks a transport failure. The message may be null.
          mMainHandler.post(() -> {
            callback.onError(-1, e.getMessage());
            timing.log("error", -1, 0, e.getMessage());
          });
        }
      }

      @Override
      public void onResponse(Call call, Response response) {
        try {
          // A non-2xx status or a missing body calls onError with the HTTP status and reason
          // phrase.
          if (response.isSuccessful() && response.body() != null) {
            long readStart = System.nanoTime();
            byte[] bytes = response.body().bytes();
            // The body is read on the OkHttp thread, and its read time is stored before the hop to
            // the main thread.
            timing.bodyReadMs = elapsedMs(readStart, System.nanoTime());
            if (callback != null) {
              mMainHandler.post(() -> {
                callback.onSuccess(bytes);
                timing.log("success", response.code(), bytes.length, null);
              });
            }
          } else {
            if (callback != null) {
              mMainHandler.post(() -> {
                callback.onError(response.code(), response.message());
                timing.log("error", response.code(), 0, response.message());
              });
            }
          }
        } catch (IOException e) {
          // Code -2 marks a failure while reading the body of a successful response.
          if (callback != null) {
            mMainHandler.post(() -> {
              callback.onError(-2, e.getMessage());
              timing.log("error", -2, 0, e.getMessage());
            });
          }
        } finally {
          // Closing in finally releases the connection on every branch.
          response.close();
        }
      }
    });
  }

  /**
   * Copies mCallback once, so a concurrent setCallback cannot change the target between the check
   * and the call. mainDelayMs measures from the post to the start of the runnable, and
   * callbackDispatchMs measures the time spent inside onComplete. errorCode 0 is logged as
   * "response" even for a 404.
   */
  private void postComplete(int httpRequestId, int errorCode, int httpCode, String location,
                            byte[] body, RequestTiming timing, String message) {
    final ResponseCallback callback = mCallback;
    if (shouldDispatchResponse(httpRequestId) && callback != null) {
      byte[] responseBody = body != null ? body : new byte[0];
      long mainPostStart = System.nanoTime();
      mMainHandler.post(() -> {
        long callbackStart = System.nanoTime();
        timing.mainDelayMs = elapsedMs(mainPostStart, callbackStart);
        callback.onComplete(
          httpRequestId,
          errorCode,
          httpCode,
          location != null ? location : "",
          responseBody
        );
        timing.callbackDispatchMs = elapsedMs(callbackStart, System.nanoTime());
        timing.log(errorCode == 0 ? "response" : "error",
          httpCode,
          responseBody.length,
          message);
      });
    }
  }

  private static boolean shouldDispatchResponse(int httpRequestId) {
    // Positive ids are tracked and report. Zero and negative ids are fire-and-forget.
    return httpRequestId > 0;
  }

  private void executeRequest(final int httpRequestId, final Request request, final RequestTiming timing) {
    timing.markEnqueued();
    final ActiveCall activeCall;
    final Call call;
    final boolean trackControlledRequest = shouldDispatchResponse(httpRequestId);
    OkHttpClient retiredClient = null;
    // A call already tracked under this id is superseded and its client rotated.
    ActiveCall supersededCall = null;
    if (trackControlledRequest) {
      // The steps under the lock go in order: drop the old entry, rotate its generation if it is
      // still current, then create the new call on the now-current client and register it.
      // Rotating first keeps the new call off the superseded pool.
      synchronized (mControlledClientLock) {
        supersededCall = mCalls.remove(httpRequestId);
        if (supersededCall != null) {
          retiredClient = rotateControlledClientLocked(supersededCall.client);
        }
        OkHttpClient dispatchClient = mClient;
        call = dispatchClient.newCall(request);
        activeCall = new ActiveCall(call, dispatchClient, timing);
        mCalls.put(httpRequestId, activeCall);
      }
    } else {
      call = mFireAndForgetClient.newCall(request);
      activeCall = null;
    }
    if (supersededCall != null) {
      // Cancelled outside the lock. The old call's callbacks then find the new entry under the id
      // and stay silent.
      cancelActiveCall(supersededCall, "superseded_callback_token");
    }
    evictRetiredClientIfIdle(retiredClient);

    call.enqueue(new okhttp3.Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        try {
          Objects.toString(request.url());
          // Superseded or cancelled calls return here without reporting, and the finally block
          // still runs the eviction check.
          if (!completePhysicalCall(httpRequestId, activeCall)) {
            return;
          }
          postComplete(
            httpRequestId,
            classifyTransportError(e, call.isCanceled()),
            0,
            "",
            new byte[0],
            timing,
            e.getMessage()
          );
        } finally {
          // Runs after every completion, so a retired generation's pool is cleared as its calls
          // finish.
          evictRetiredClientIfIdle(activeCall != null ? activeCall.client : null);
        }
      }

      @Override
      public void onResponse(Call call, Response response) {
        try {
          int httpCode = response.code();
          // Untracked responses are closed without reading their body.
          if (shouldDispatchResponse(httpRequestId)) {
            long bodyReadStart = System.nanoTime();
            byte[] bytes;
            if (response.body() != null) {
              // The whole body is read before the ownership check, so bodyReadMs covers the
              // download, even for a call that turns out to be stale.
              bytes = response.body().bytes();
            } else {
              bytes = new byte[0];
            }
            timing.bodyReadMs = elapsedMs(bodyReadStart, System.nanoTime());
            if (!completePhysicalCall(httpRequestId, activeCall)) {
              return;
            }
            // The tracked client does not follow redirects, so a 3xx arrives here, and its target
            // is passed on. An empty string means the header is absent.
            String location = response.header("Location", "");
            postComplete(
              httpRequestId,
              0,
              httpCode,
              location,
              bytes,
              timing,
              null
            );
          }
        } catch (IOException e) {
          // A body read that fails is classified like a transport failure, but only if this call
          // still owns the id.
          if (!completePhysicalCall(httpRequestId, activeCall)) {
            return;
          }
          postComplete(
            httpRequestId,
            classifyTransportError(e, call.isCanceled()),
            0,
            "",
            new byte[0],
            timing,
            e.getMessage()
          );
        } finally {
          response.close();
          // The response is closed before the eviction check, so the connection can be idle by the
          // time the pool is evicted.
          evictRetiredClientIfIdle(activeCall != null ? activeCall.client : null);
        }
      }
    });
  }

  private void addHeaders(Request.Builder builder, String headersJson) {
    if (headersJson == null || headersJson.isEmpty()) return;
    try {
      JSONObject obj = new JSONObject(headersJson);
      Iterator<String> keys = obj.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // If a value cannot be read as a string, or addHeader rejects a name or value, the
        // remaining keys are skipped, while headers already added stay.
        builder.addHeader(key, obj.getString(key));
      }
    } catch (Exception ignored) {}
  }

  /**
   * Returns the value of the first key, in iteration order, that matches the name ignoring case.
   * It returns null if there is no match, if headersJson is null or empty, or if the JSON cannot
   * be parsed.
   */
  private static String getHeaderValue(String headersJson, String name) {
    if (headersJson == null || headersJson.isEmpty()) {
      return null;
    }
    try {
      JSONObject obj = new JSONObject(headersJson);
      Iterator<String> keys = obj.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (key.equalsIgnoreCase(name)) {
          return obj.optString(key, null);
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }


  /**
   * errorCode 0 means a response arrived and httpCode holds its status. 1 to 5 are transport
   * classes from classifyTransportError, and 6 means a bad URL or method. httpCode is 0 whenever
   * no response arrived.
   */
  public interface ResponseCallback {
    void onComplete(int httpRequestId, int errorCode, int httpCode, String location, byte[] responseBody);
  }

  /** Callback for fire-and-forget async HTTP posts. */
  public interface Callback {
    void onSuccess(byte[] response);
    void onError(int code, String message);
  }

  private static String ms(long ms) {
    // Renders an unset duration of -1 as "na".
    return ms >= 0 ? Long.toString(ms) : "na";
  }

  /**
   * Records the client generation that issued the call, so cancel can rotate exactly that
   * generation and the completion path can evict it.
   */
  public static final class ActiveCall {
    final Call call;
    final OkHttpClient client;
    final RequestTiming timing;

    public ActiveCall(Call call, OkHttpClient client, RequestTiming timing) {
      this.call = call;
      this.client = client;
      this.timing = timing;
    }
  }

  /**
   * Runs on OkHttp threads and writes into the shared RequestTiming. The fields there are
   * volatile, so log on the main thread sees the latest values.
   */
  public static final class TimingEventListener extends EventListener {
    private final RequestTiming timing;

    public TimingEventListener(RequestTiming timing) {
      this.timing = timing;
    }

    @Override
    public void callStart(Call call) {
      long now = System.nanoTime();
      timing.callStartNs = now;
      // Example: enqueued at 10 ms and started at 13 ms gives queueMs of 3.
      timing.queueMs = elapsedMs(timing.enqueuedNs, now);
    }

    @Override
    public void callEnd(Call call) {
      timing.totalCallMs = elapsedMs(timing.callStartNs, System.nanoTime());
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
      // On failure the total still measures from callStart, to the moment of failure.
      timing.totalCallMs = elapsedMs(timing.callStartNs, System.nanoTime());
    }

    @Override
    public void dnsStart(Call call, String domainName) {
      timing.dnsStartNs = System.nanoTime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
      timing.dnsMs = elapsedMs(timing.dnsStartNs, System.nanoTime());
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
      timing.connectStartNs = System.nanoTime();
    }

    @Override
    public void secureConnectStart(Call call) {
      timing.secureConnectStartNs = System.nanoTime();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
      timing.tlsMs = elapsedMs(timing.secureConnectStartNs, System.nanoTime());
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
      // OkHttp reports the TLS handshake between connectStart and connectEnd, so connectMs
      // includes tlsMs.
      timing.connectMs = elapsedMs(timing.connectStartNs, System.nanoTime());
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
      timing.connectMs = elapsedMs(timing.connectStartNs, System.nanoTime());
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
      timing.connectionAcquired = true;
      // The identity hash tells pooled connections apart. A reused connection raises no dns or
      // connect events, so those durations stay -1.
      timing.connectionId = Integer.toHexString(System.identityHashCode(connection));
      timing.protocol = connection.protocol().toString();
    }

    @Override
    public void requestHeadersStart(Call call) {
      timing.requestHeadersStartNs = System.nanoTime();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
      long now = System.nanoTime();
      timing.requestHeadersEndNs = now;
      timing.requestHeadersMs = elapsedMs(timing.requestHeadersStartNs, now);
    }

    @Override
    public void requestBodyStart(Call call) {
      timing.requestBodyStartNs = System.nanoTime();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
      long now = System.nanoTime();
      timing.requestBodyEndNs = now;
      timing.requestBodyMs = elapsedMs(timing.requestBodyStartNs, now);
    }

    @Override
    public void responseHeadersStart(Call call) {
      timing.responseHeadersStartNs = System.nanoTime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
      long now = System.nanoTime();
      // For a GET with no body, the request counts as done when its headers end. Example: headers
      // end at 100 ms and response headers end at 340 ms, giving serverWaitMs of 240.
      long requestDoneNs = timing.requestBodyEndNs > 0
        ? timing.requestBodyEndNs
        : timing.requestHeadersEndNs;
      timing.serverWaitMs = elapsedMs(requestDoneNs, now);
      timing.responseHeadersMs = elapsedMs(timing.responseHeadersStartNs, now);
    }

    @Override
    public void responseBodyStart(Call call) {
      timing.responseBodyStartNs = System.nanoTime();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
      timing.responseBodyMs = elapsedMs(timing.responseBodyStartNs, System.nanoTime());
    }
  }

  /**
   * A stamp ending in Ns is 0 until its phase starts, and a duration ending in Ms is -1 until
   * measured. log and stage rely on these sentinels.
   */
  public static final class RequestTiming {
    final int requestId;
    final String url;
    volatile long enqueuedNs;
    volatile long callStartNs;
    volatile long dnsStartNs;
    volatile long connectStartNs;
    volatile long secureConnectStartNs;
    volatile long requestHeadersStartNs;
    volatile long requestHeadersEndNs;
    volatile long requestBodyStartNs;
    volatile long requestBodyEndNs;
    volatile long responseHeadersStartNs;
    volatile long responseBodyStartNs;
    volatile long queueMs = -1;
    volatile long dnsMs = -1;
    volatile long connectMs = -1;
    volatile long tlsMs = -1;
    volatile long requestHeadersMs = -1;
    volatile long requestBodyMs = -1;
    volatile long serverWaitMs = -1;
    volatile long responseHeadersMs = -1;
    volatile long responseBodyMs = -1;
    volatile long bodyReadMs = -1;
    volatile long mainDelayMs = -1;
    volatile long callbackDispatchMs = -1;
    volatile long totalCallMs = -1;
    volatile String connectionId = "na";
    volatile String protocol = "na";
    volatile boolean connectionAcquired;
    /**
     * Makes the first log call the only one that counts, whichever thread makes it.
     */
    final AtomicBoolean logEmitted = new AtomicBoolean(false);

    public RequestTiming(int requestId, String url) {
      this.requestId = requestId;
      this.url = url;
    }

    public void markEnqueued() {
      enqueuedNs = System.nanoTime();
    }

    // Closes the latest phase that is still open at endNs.
    private void finishInFlightTiming(long endNs) {
      if (totalCallMs < 0) {
        totalCallMs = elapsedMs(callStartNs, endNs);
      }
      if (responseHeadersStartNs > 0 && responseHeadersMs < 0) {
        responseHeadersMs = elapsedMs(responseHeadersStartNs, endNs);
        long requestDoneNs = requestBodyEndNs > 0 ? requestBodyEndNs : requestHeadersEndNs;
        serverWaitMs = elapsedMs(requestDoneNs, endNs);
      } else if (requestBodyStartNs > 0 && requestBodyMs < 0) {
        requestBodyMs = elapsedMs(requestBodyStartNs, endNs);
      } else if (requestHeadersStartNs > 0 && requestHeadersMs < 0) {
        requestHeadersMs = elapsedMs(requestHeadersStartNs, endNs);
      } else if (secureConnectStartNs > 0 && tlsMs < 0) {
        tlsMs = elapsedMs(secureConnectStartNs, endNs);
      } else if (connectStartNs > 0 && connectMs < 0) {
        connectMs = elapsedMs(connectStartNs, endNs);
      } else if (dnsStartNs > 0 && dnsMs < 0) {
        dnsMs = elapsedMs(dnsStartNs, endNs);
      }
    }

    public void logCancelled(String reason) {
      log("cancelled", 0, 0, reason);
    }

    /**
     * Any later call returns early, including a main-thread result that arrives after a
     * cancellation has already logged. Open phases are closed at the moment of the first call.
     */
    public void log(String result, int code, int bytes, String error) {
      if (!logEmitted.compareAndSet(false, true)) {
        return;
      }
      long endNs = System.nanoTime();
      finishInFlightTiming(endNs);
      ms(totalCallMs);
      ms(queueMs);
      ms(dnsMs);
      ms(connectMs);
      ms(tlsMs);
      ms(requestHeadersMs);
      ms(requestBodyMs);
      ms(serverWaitMs);
      ms(responseHeadersMs);
      ms(responseBodyMs);
      ms(bodyReadMs);
      ms(mainDelayMs);
      ms(callbackDispatchMs);
      stage();
      if (error != null) {
        " error=".concat(error);
      }
    }

    /**
     * Reports the furthest phase that started, checked from latest to earliest. If nothing started
     * yet, the request is still "enqueued".
     */
    private String stage() {
      if (responseBodyStartNs > 0) return "response_body";
      if (responseHeadersStartNs > 0) return "response_headers";
      if (requestBodyStartNs > 0) return "request_body";
      if (requestHeadersStartNs > 0) return "request_headers";
      if (secureConnectStartNs > 0) return "tls";
      if (connectStartNs > 0) return "connect";
      if (dnsStartNs > 0) return "dns";
      if (callStartNs > 0) return "call";
      return "enqueued";
    }
  }
}
