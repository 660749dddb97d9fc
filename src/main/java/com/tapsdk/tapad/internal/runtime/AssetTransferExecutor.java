/*
 * Runs asset transfer commands that arrive as little-endian binary actions, and reports each
 * task's result as one binary fact through a FactSink. execute decodes an action and handles drop
 * and cancel commands at once. Any other command gets a TaskState registered under its token and
 * is handed to a four-thread pool, where run downloads to a staging file, inspects a local file,
 * or preflights a stream. Each probe path returns a Fact, which run submits only if the task was
 * not cancelled and nothing was sent before; thrown errors become failure facts. TaskState is
 * shared by the worker, the main-thread WebView callbacks and cancel, which tears down whatever
 * call, thread, WebView, latch or retriever the task has registered.
 */
package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Owns a fixed worker pool and one HTTP client. The tasks map links each in-flight token to its
 * TaskState, so cancel commands and release can reach it.
 */
final class AssetTransferExecutor {
  private static final String TAG = "AssetTransferExecutor";
  /**
   * Action header: magic (4), version (2), operation (1), kind (1), four longs (token, an unnamed
   * field, maximum bytes, deadline) and two int lengths, so 4+2+1+1+32+8 = 48.
   */
  private static final int ACTION_HEADER_BYTES = 48;
  /**
   * Fact header: magic (4), version (2), outcome (1), pad (1), token (8), status, width and height
   * (12), observed bytes and duration (16), and two lengths (8), so 52 in all.
   */
  private static final int FACT_HEADER_BYTES = 52;
  /**
   * Byte limits on decoded URI strings, redirect Location values and MIME types. An over-long URI
   * makes an action invalid; an over-long header value becomes empty.
   */
  private static final int MAX_URI_BYTES = 8192;
  private static final int MAX_LOCATION_BYTES = 4096;
  private static final int MAX_MIME_BYTES = 128;
  private static final int BUFFER_BYTES = 32 * 1024;
  /**
   * Upper bound for every timeout derived from an action deadline; see boundedTimeout.
   */
  private static final long MAX_PLATFORM_TIMEOUT_MS = 300_000L;

  private final Context context;
  private final FactSink factSink;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final ExecutorService workers;
  private final OkHttpClient baseClient;
  /**
   * Keyed by transfer token. While a token is present here, a second action with the same token is
   * refused until the first task removes itself.
   */
  private final ConcurrentHashMap<Long, TaskState> tasks = new ConcurrentHashMap<>();
  /**
   * Read and written only inside the synchronized execute and release.
   */
  private boolean released;

  public AssetTransferExecutor(Context context, FactSink factSink) {
    // The application context is kept so the WebViews built for HTML probes do not retain the
    // shorter-lived context that was passed in.
    this.context = context.getApplicationContext();
    this.factSink = factSink;
    AtomicInteger sequence = new AtomicInteger(1);
    // Four daemon threads, numbered from 1, so idle workers do not hold up process exit.
    this.workers = Executors.newFixedThreadPool(4, task -> {
      Thread thread = new Thread(task, "DirichletAsset-" + sequence.getAndIncrement());
      thread.setDaemon(true);
      return thread;
    });
    // Retries and redirects are disabled, so every 3xx reaches fetchAndProbe or probeStream and
    // becomes a redirect fact instead of being followed.
    this.baseClient = new OkHttpClient.Builder()
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
  }

  /**
   * Synchronized with release, so no task is queued once the pool is shut down. Malformed actions
   * are dropped without any fact, since without a decoded token there is nothing to report
   * against.
   */
  public synchronized void execute(byte[] wireAction) {
    if (released) {
      return;
    }
    Action action;
    try {
      action = Action.decode(wireAction);
    } catch (RuntimeException exception) {
      return;
    }
    // Drop command: it runs on the calling thread and creates no task.
    if (action.operation == 5) {
      MechanicalImageLoader.dropDecoded(action.sourceUri);
      return;
    }
    // Cancel command: it removes and cancels the task with that token. An unknown token does
    // nothing.
    if (action.operation == 4) {
      cancel(action.transferToken);
      return;
    }
    TaskState state = new TaskState(action.transferToken);
    // A duplicate token is dropped silently while the first task is still registered, so only the
    // first task's fact is reported.
    if (tasks.putIfAbsent(action.transferToken, state) != null) {
      return;
    }
    workers.execute(() -> run(action, state));
  }

  /**
   * Idempotent. Running tasks see cancelled set and submit nothing. shutdownNow also interrupts
   * workers and discards queued runs, whose tasks then never report.
   */
  public synchronized void release() {
    if (released) {
      return;
    }
    released = true;
    for (TaskState state : tasks.values()) {
      state.cancel();
    }
    tasks.clear();
    workers.shutdownNow();
  }

  /**
   * Runs on a pool thread. Each path that ends while the task is not cancelled submits exactly one
   * fact: either the probe's result or a failure built from the thrown exception.
   */
  private void run(Action action, TaskState state) {
    // A refusal means cancel ran before the task started, so nothing is reported.
    if (!state.installWorker(Thread.currentThread())) {
      return;
    }
    try {
      Fact fact;
      // Only operations 1 to 3 get here: decode rejects anything outside 1 to 5, and execute
      // handles 4 and 5 itself.
      switch (action.operation) {
        case 1:
          fact = fetchAndProbe(action, state);
          break;
        case 2:
          fact = probeLocal(action, state);
          break;
        case 3:
          fact = probeStream(action, state);
          break;
        default:
          fact = Fact.failed(action.transferToken, 4, 0);
          break;
      }
      // terminal makes submission once-only, shared with submitFailure; cancelled suppresses the
      // fact of a cancelled task.
      if (!state.cancelled.get() && state.terminal.compareAndSet(false, true)) {
        logFact(action, fact);
        factSink.submit(fact.encode());
      }
    } catch (TooLargeException exception) {
      long token = action.transferToken;
      hostForLog(action.sourceUri);
      submitFailure(state, token, 7, 0);
    } catch (Throwable exception) {
      int outcome = isDiskFull(exception) ? 6 : 3;
      long token = action.transferToken;
      hostForLog(action.sourceUri);
      exceptionTypes(exception);
      submitFailure(state, token, outcome, 0);
    } finally {
      // Cleared first, so a cancel arriving now cannot interrupt this pool thread after it has
      // moved on to another task.
      state.clearWorker(Thread.currentThread());
      // Staging files are removed only for cancelled tasks that submitted no fact; a task that
      // ends normally keeps its staged file.
      if (state.cancelled.get() && !state.terminal.get() && !action.stagingUri.isEmpty()) {
        try {
          fileFromUri(action.stagingUri).delete();
        } catch (IOException ignored) {
          // A staging URI that does not resolve to a local file leaves nothing to delete.
        }
      }
      // The two-argument remove drops only this state, so a newer task that reused the token after
      // a cancel stays registered.
      tasks.remove(action.transferToken, state);
    }
  }

  /**
   * Removing first lets a later action with the same token register a fresh task while this one
   * winds down.
   */
  private void cancel(long token) {
    TaskState state = tasks.remove(token);
    if (state != null) {
      state.cancel();
    }
  }

  private static void logFact(Action action, Fact fact) {
    if (fact.outcome == 1) {
      return;
    }
    String source;
    if (fact.outcome == 2) {
      hostForLog(action.sourceUri);
      source = fact.location;
    } else {
      source = action.sourceUri;
    }
    hostForLog(source);
  }

  private Fact fetchAndProbe(Action action, TaskState state)
      throws IOException, TooLargeException, InterruptedException {
    // Non-HTTPS sources fail with outcome 3 before any network call.
    if (!isHttpsUri(action.sourceUri)) {
      return Fact.failed(action.transferToken, 3, 0);
    }
    // Example: a deadline of 500000 ms gives a call timeout of 300000, a connect timeout of 20000
    // and a read timeout of 60000. A deadline of 5000 gives 5000 for all three.
    long timeoutMs = boundedTimeout(action.remainingDeadlineMs);
    OkHttpClient client = baseClient.newBuilder()
        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(Math.min(timeoutMs, 20_000L), TimeUnit.MILLISECONDS)
        .readTimeout(Math.min(timeoutMs, 60_000L), TimeUnit.MILLISECONDS)
        .build();
    Call call = client.newCall(new Request.Builder().url(action.sourceUri).get().build());
    // If cancel ran between building and installing the call, installCall refuses and the call is
    // cancelled here. The failure fact is then suppressed in run because cancelled is set.
    if (!state.installCall(call)) {
      call.cancel();
      return Fact.failed(action.transferToken, 5, 0);
    }
    // try-with-resources closes the response on every path, including the redirect and error
    // returns.
    try (Response response = call.execute()) {
      int status = response.code();
      if (isRedirect(status)) {
        // An empty, oversized or control-bearing Location header turns the redirect into failure
        // 8, carrying the 3xx status.
        String location = canonicalLocation(response.header("Location", ""));
        if (location.isEmpty()) {
          return Fact.failed(action.transferToken, 8, status);
        }
        return Fact.redirect(action.transferToken, status, location);
      }
      if (status < 200 || status > 299) {
        return Fact.failed(action.transferToken, 8, status);
      }
      ResponseBody body = response.body();
      if (body == null) {
        return Fact.failed(action.transferToken, 3, status);
      }
      // contentLength is -1 when unknown, which always passes here; streamToFile then enforces the
      // cap while copying.
      if (body.contentLength() > action.maximumBytes) {
        throw new TooLargeException();
      }
      File staged = fileFromUri(action.stagingUri);
      // Cancel is seen between reads. An interrupt or a cancelled call also aborts a blocked read
      // with an IOException.
      long observed = streamToFile(body.byteStream(), staged, action.maximumBytes, state);
      Probe probe = probeFile(action.kind, staged, action.stagingUri,
          action.remainingDeadlineMs, state);
      if (!probe.ready) {
        return Fact.failed(action.transferToken, 4, status);
      }
      // The server's Content-Type wins, and the probe's MIME is used only when the header is
      // absent. Example: "Image/PNG; q=1" becomes "image/png".
      String mime = canonicalMime(response.header("Content-Type", probe.mime));
      return Fact.ready(action.transferToken, status, probe.width, probe.height, observed,
          probe.durationMs, mime);
    } finally {
      state.clearCall(call);
    }
  }

  /**
   * Inspects an existing file without copying it, and reports status 0 and observedBytes 0. Empty
   * files and files larger than maximumBytes are rejected with outcome 4.
   */
  private Fact probeLocal(Action action, TaskState state)
      throws IOException, InterruptedException {
    File file = fileFromUri(action.sourceUri);
    if (!file.isFile() || file.length() <= 0 || file.length() > action.maximumBytes) {
      return Fact.failed(action.transferToken, 4, 0);
    }
    Probe probe = probeFile(action.kind, file, action.sourceUri,
        action.remainingDeadlineMs, state);
    if (!probe.ready) {
      return Fact.failed(action.transferToken, 4, 0);
    }
    return Fact.ready(action.transferToken, 0, probe.width, probe.height, 0,
        probe.durationMs, probe.mime);
  }

  /**
   * Only checks reachability and type. No body is read, and width, height, size and duration are
   * reported as zero.
   */
  private Fact probeStream(Action action, TaskState state) throws IOException {
    if (!isHttpsUri(action.sourceUri)) {
      return Fact.failed(action.transferToken, 4, 0);
    }
    long timeoutMs = boundedTimeout(action.remainingDeadlineMs);
    OkHttpClient client = baseClient.newBuilder()
        .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
        .connectTimeout(Math.min(timeoutMs, 20_000L), TimeUnit.MILLISECONDS)
        .readTimeout(Math.min(timeoutMs, 60_000L), TimeUnit.MILLISECONDS)
        .build();
    // Only the first byte is requested to check that the stream is reachable.
    Call call = client.newCall(streamPreflightRequest(action.sourceUri));
    if (!state.installCall(call)) {
      call.cancel();
      return Fact.failed(action.transferToken, 5, 0);
    }
    try (Response response = call.execute()) {
      int status = response.code();
      if (isRedirect(status)) {
        String location = canonicalLocation(response.header("Location", ""));
        if (location.isEmpty()) {
          return Fact.failed(action.transferToken, 8, status);
        }
        return Fact.redirect(action.transferToken, status, location);
      }
      // A range request normally answers 206, which is inside the accepted 2xx range. A server
      // that ignores Range answers 200, which is also accepted.
      if (status < 200 || status > 299) {
        return Fact.failed(action.transferToken, 8, status);
      }
      String mime = canonicalMime(response.header("Content-Type", ""));
      if (state.cancelled.get()) {
        return Fact.failed(action.transferToken, 5, status);
      }
      return Fact.ready(action.transferToken, status, 0, 0, 0, 0, mime);
    } finally {
      state.clearCall(call);
    }
  }

  /**
   * Maps the action kind to a probe. Kind 1 reads image bounds, 2 reads video metadata, 4 reads
   * JSON width and height, and 5 loads the HTML page. Kind 6 is accepted as a ZIP without
   * inspection; 3 and any other kind are not ready. Only the HTML probe uses the deadline.
   */
  private Probe probeFile(int kind, File file, String sourceUri,
                          long deadline, TaskState state) throws IOException, InterruptedException {
    switch (kind) {
      case 1:
        return probeImage(file);
      case 2:
        return probeVideo(file.getAbsolutePath(), state);
      case 4:
        return probeLottie(file);
      case 5:
        return probeHtml(file, sourceUri, deadline, state);
      case 6:
        return new Probe(true, 0, 0, 0, "application/zip");
      default:
        return new Probe(false, 0, 0, 0, "");
    }
  }

  /**
   * inJustDecodeBounds reads only the header, so no bitmap is allocated. When decoding fails,
   * outWidth and outHeight are -1; they are clamped to 0 and reported as not ready.
   */
  private Probe probeImage(File file) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    return new Probe(options.outWidth > 0 && options.outHeight > 0,
        Math.max(0, options.outWidth), Math.max(0, options.outHeight), 0,
        canonicalMime(options.outMimeType));
  }

  /**
   * Reads at most 4 MiB and decodes it as strict UTF-8, then requires positive integer "w" and "h"
   * at the top level of the JSON object. Any failure, including the size limit, gives a not-ready
   * probe.
   */
  private Probe probeLottie(File file) {
    try {
      String source = decodeUtf8(readBounded(file, 4 * 1024 * 1024));
      JSONObject root = new JSONObject(source);
      int width = root.optInt("w", 0);
      int height = root.optInt("h", 0);
      return new Probe(width > 0 && height > 0, width, height, 0, "application/json");
    } catch (Exception exception) {
      return new Probe(false, 0, 0, 0, "");
    }
  }

  /**
   * The retriever is registered in TaskState so cancel can release it while metadata is read.
   * Ready needs a positive width, height and duration; missing or unparsable metadata parses to 0.
   */
  private Probe probeVideo(String source, TaskState state) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    if (!state.installRetriever(retriever)) {
      try {
        retriever.release();
      } catch (Exception ignored) {
        // Release failures are ignored.
      }
      return new Probe(false, 0, 0, 0, "");
    }
    try {
      if (source.startsWith("https://")) {
        retriever.setDataSource(source, new HashMap<String, String>());
      } else {
        retriever.setDataSource(source);
      }
      int width = parsePositiveInt(retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      int height = parsePositiveInt(retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      long duration = parsePositiveLong(retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_DURATION));
      return new Probe(width > 0 && height > 0 && duration > 0, width, height,
          duration, "video/*");
    } catch (RuntimeException exception) {
      return new Probe(false, 0, 0, 0, "");
    } finally {
      // Cleared before release, so a later cancel no longer finds this retriever.
      state.clearRetriever(retriever);
      try {
        retriever.release();
      } catch (Exception ignored) {
        // Release failures are ignored.
      }
    }
  }

  /**
   * Loads the staged HTML in a main-thread WebView, with the source URI as base and file access
   * off. It then blocks the worker until the page finishes, a main-frame error arrives, cancel
   * releases the latch, or the wait times out. It must run off the main thread; otherwise the
   * posted load could not start while this thread waits, and the wait would always time out.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private Probe probeHtml(File file, String baseUri, long deadline, TaskState state)
      throws IOException, InterruptedException {
    // Read and decoded before anything is posted. Files over 32 MiB or not valid UTF-8 throw here
    // and become outcome 3 in run.
    String html = decodeUtf8(readBounded(file, 32 * 1024 * 1024));
    CountDownLatch latch = new CountDownLatch(1);
    AtomicBoolean ready = new AtomicBoolean(false);
    mainHandler.post(() -> {
      // Cancel may have run while this post was queued; counting down lets the worker stop waiting
      // at once.
      if (state.cancelled.get()) {
        latch.countDown();
        return;
      }
      WebView webView = new WebView(context);
      if (!state.installWebView(webView)) {
        webView.destroy();
        latch.countDown();
        return;
      }
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setAllowFileAccess(false);
      webView.getSettings().setAllowFileAccessFromFileURLs(false);
      webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          finish(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
          finish(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
          // Errors from subresources such as images are ignored. Only a main-frame failure, or one
          // without a request, decides the result.
          if (request == null || request.isForMainFrame()) {
            finish(false);
          }
        }

        // All callbacks run on the main thread, so the count check lets the first result win. A
        // later callback, such as onPageFinished after an error, is ignored.
        private void finish(boolean loaded) {
          if (latch.getCount() == 0) {
            return;
          }
          ready.set(loaded);
          latch.countDown();
          // Through the clearWebView check, only one of this path, the timeout path or cancel
          // destroys the view, since cancel nulls the field itself.
          mainHandler.post(() -> {
            if (!state.clearWebView(webView)) {
              return;
            }
            webView.stopLoading();
            webView.destroy();
          });
        }
      });
      webView.loadDataWithBaseURL(baseUri, html, "text/html", "UTF-8", null);
    });
    // Example: a remaining deadline of 40000 ms waits 15000 ms, and one of 3000 ms waits 3000.
    long waitMs = Math.min(boundedTimeout(deadline), 15_000L);
    boolean completed;
    try {
      // If cancel already ran, installWaitLatch refuses and the probe reports not ready without
      // waiting. A cancel during the wait counts the latch down, so the wait ends early with ready
      // still false.
      completed = state.installWaitLatch(latch)
          && latch.await(waitMs, TimeUnit.MILLISECONDS);
    } finally {
      state.clearWaitLatch(latch);
    }
    if (!completed) {
      // A timed-out load is still live. The posted destroy acts only if no callback or cancel has
      // claimed the view first.
      WebView stuck = state.webView;
      if (stuck != null) {
        mainHandler.post(() -> {
          if (!state.clearWebView(stuck)) {
            return;
          }
          stuck.stopLoading();
          stuck.destroy();
        });
      }
    }
    return new Probe(completed && ready.get(), 0, 0, 0, "text/html");
  }

  /**
   * A one-byte Range GET, built separately so tests can inspect it through
   * streamPreflightRequestForTesting.
   */
  private static Request streamPreflightRequest(String sourceUri) {
    return new Request.Builder()
        .url(sourceUri)
        .header("Range", "bytes=0-0")
        .get()
        .build();
  }

  public static Request streamPreflightRequestForTesting(String sourceUri) {
    return streamPreflightRequest(sourceUri);
  }

  /**
   * 300 and 304 are not treated as redirects and fall into the non-2xx failure path.
   */
  private static boolean isRedirect(int status) {
    return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
  }

  /**
   * Copies into the staging file, replacing any earlier content, and returns the byte count; the
   * parent directory must already exist. A read, write, cancel or size failure deletes the partial
   * file before rethrowing. Example: with a cap of 100000, a 100001-byte body fails on the chunk
   * that crosses the cap, before that chunk is written.
   */
  private static long streamToFile(InputStream input, File output, long maximumBytes,
                                   TaskState state) throws IOException, TooLargeException {
    if (output.getParentFile() == null || !output.getParentFile().isDirectory()) {
      throw new IOException("missing staging root");
    }
    long total = 0;
    try (InputStream source = new BufferedInputStream(input);
         FileOutputStream sink = new FileOutputStream(output, false)) {
      byte[] buffer = new byte[BUFFER_BYTES];
      while (true) {
        if (state.cancelled.get()) {
          throw new IOException("cancelled");
        }
        int read = source.read(buffer);
        if (read < 0) {
          sink.flush();
          // sync pushes the bytes to the storage device before the size is returned, so a ready
          // fact refers to bytes already on disk.
          sink.getFD().sync();
          break;
        }
        total += read;
        if (total > maximumBytes) {
          throw new TooLargeException();
        }
        sink.write(buffer, 0, read);
      }
    } catch (IOException | TooLargeException exception) {
      output.delete();
      throw exception;
    }
    if (total <= 0) {
      throw new IOException("empty asset");
    }
    return total;
  }

  /**
   * The same once-only rule as the success path in run: cancelled tasks report nothing.
   */
  private void submitFailure(TaskState state, long token, int outcome, int httpStatus) {
    if (!state.cancelled.get() && state.terminal.compareAndSet(false, true)) {
      factSink.submit(Fact.failed(token, outcome, httpStatus).encode());
    }
  }

  /**
   * Walks the cause chain, so a wrapped errno message is still found. Matching is by message text
   * only.
   */
  private static boolean isDiskFull(Throwable throwable) {
    for (Throwable current = throwable; current != null; current = current.getCause()) {
      String message = current.getMessage();
      if (message != null && (message.contains("ENOSPC")
          || message.toLowerCase(Locale.US).contains("no space left"))) {
        return true;
      }
    }
    return false;
  }

  /**
   * A missing scheme gives null, which equalsIgnoreCase treats as a mismatch.
   */
  private static boolean isHttpsUri(String uri) {
    return "https".equalsIgnoreCase(Uri.parse(uri).getScheme());
  }

  /**
   * Clamps to the range 1 to 300000 ms. The lower bound keeps OkHttp from reading 0 as no timeout.
   */
  private static long boundedTimeout(long remainingDeadlineMs) {
    return Math.max(1, Math.min(remainingDeadlineMs, MAX_PLATFORM_TIMEOUT_MS));
  }

  private static File fileFromUri(String uri) throws IOException {
    return RustResolvedAsset.requireLocalFile(uri);
  }

  /**
   * The size check keeps the int cast exact and the allocation bounded. The loop is needed because
   * a read may return fewer bytes than asked; an early end of file throws instead of returning a
   * short array.
   */
  private static byte[] readBounded(File file, int maximumBytes) throws IOException {
    if (!file.isFile() || file.length() <= 0 || file.length() > maximumBytes) {
      throw new IOException("invalid local asset");
    }
    byte[] output = new byte[(int) file.length()];
    try (FileInputStream input = new FileInputStream(file)) {
      int offset = 0;
      while (offset < output.length) {
        int read = input.read(output, offset, output.length - offset);
        if (read < 0) {
          throw new IOException("truncated local asset");
        }
        offset += read;
      }
    }
    return output;
  }

  /**
   * REPORT makes invalid byte sequences throw CharacterCodingException, an IOException, instead of
   * replacing them with U+FFFD.
   */
  private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
    return StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString();
  }

  /**
   * Keeps only the part before the first ';', trimmed and lower-cased; empty, control-bearing or
   * over-128-byte values become "". Example: "Text/HTML; charset=utf-8" gives "text/html". A
   * second pass returns the same value, so Fact.ready can canonicalize again safely.
   */
  private static String canonicalMime(String raw) {
    if (raw == null) {
      return "";
    }
    String value = raw.split(";", 2)[0].trim().toLowerCase(Locale.US);
    if (value.isEmpty() || hasControl(value)
        || value.getBytes(StandardCharsets.UTF_8).length > MAX_MIME_BYTES) {
      return "";
    }
    return value;
  }

  /**
   * Returned unchanged when it is non-empty, at most 4096 UTF-8 bytes and free of control
   * characters. Relative values are not resolved here.
   */
  private static String canonicalLocation(String raw) {
    if (raw == null || raw.isEmpty() || raw.getBytes(StandardCharsets.UTF_8).length
        > MAX_LOCATION_BYTES || hasControl(raw)) {
      return "";
    }
    return raw;
  }

  /**
   * Rejects C0 controls, including tab, CR and LF, and DEL. Characters above 0x7f pass.
   */
  private static boolean hasControl(String value) {
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character <= 0x1f || character == 0x7f) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null, non-numeric or overflowing input gives 0, and negatives clamp to 0, so callers treat 0
   * as missing.
   */
  private static int parsePositiveInt(String value) {
    try {
      return Math.max(0, Integer.parseInt(value));
    } catch (Exception exception) {
      return 0;
    }
  }

  private static long parsePositiveLong(String value) {
    try {
      return Math.max(0, Long.parseLong(value));
    } catch (Exception exception) {
      return 0;
    }
  }

  /**
   * Reduces a URI to its lower-cased host, with placeholders for input that has no host or cannot
   * be parsed.
   */
  private static String hostForLog(String uri) {
    try {
      String value = Uri.parse(uri).getHost();
      if (value == null || value.isEmpty()) {
        return "<relative-or-invalid>";
      }
      return value.toLowerCase(Locale.US);
    } catch (RuntimeException exception) {
      return "<invalid>";
    }
  }

  /**
   * Joins the simple class names of up to four links in the cause chain, such as
   * "IOException->ErrnoException". Anonymous classes fall back to their full name.
   */
  private static String exceptionTypes(Throwable throwable) {
    StringBuilder types = new StringBuilder();
    Throwable current = throwable;
    for (int depth = 0; current != null && depth < 4; depth++) {
      if (types.length() > 0) {
        types.append("->");
      }
      String simpleName = current.getClass().getSimpleName();
      types.append(simpleName.isEmpty() ? current.getClass().getName() : simpleName);
      Throwable next = current.getCause();
      if (next == current) {
        break;
      }
      current = next;
    }
    return types.toString();
  }

  /**
   * Receives each encoded fact. It is called only from worker threads, through run and
   * submitFailure.
   */
  public interface FactSink {
    void submit(byte[] wireFact);
  }

  /**
   * Per-task cancellation hub. Each install method refuses once cancelled is set, and each clear
   * method clears only its own value, so a stale clear cannot erase a newer registration.
   */
  public static final class TaskState {
    final long token;
    final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Claimed once, by whichever path submits the task's single fact; run's cleanup also reads it
     * to decide whether to delete the staging file.
     */
    final AtomicBoolean terminal = new AtomicBoolean(false);
    /**
     * Volatile so these fields can be read without the lock, as probeHtml does with webView after
     * a timeout.
     */
    volatile Call call;
    volatile Thread worker;
    volatile WebView webView;
    volatile CountDownLatch waitLatch;
    volatile MediaMetadataRetriever retriever;

    public TaskState(long token) { this.token = token; }

    public synchronized boolean installCall(Call value) {
      if (cancelled.get()) return false;
      call = value;
      return true;
    }

    public synchronized void clearCall(Call value) {
      if (call == value) call = null;
    }

    public synchronized boolean installWorker(Thread value) {
      if (cancelled.get()) return false;
      worker = value;
      return true;
    }

    public synchronized void clearWorker(Thread value) {
      if (worker == value) worker = null;
    }

    public synchronized boolean installWebView(WebView value) {
      if (cancelled.get()) return false;
      webView = value;
      return true;
    }

    public synchronized boolean clearWebView(WebView value) {
      if (webView != value) return false;
      webView = null;
      return true;
    }

    public synchronized boolean installWaitLatch(CountDownLatch value) {
      if (cancelled.get()) return false;
      waitLatch = value;
      return true;
    }

    public synchronized void clearWaitLatch(CountDownLatch value) {
      if (waitLatch == value) waitLatch = null;
    }

    public synchronized boolean installRetriever(MediaMetadataRetriever value) {
      if (cancelled.get()) return false;
      retriever = value;
      return true;
    }

    public synchronized void clearRetriever(MediaMetadataRetriever value) {
      if (retriever == value) retriever = null;
    }

    /**
     * Fields are captured and nulled under the lock, and the worker is interrupted there so the
     * interrupt cannot reach a later pooled task; the other resources are cancelled outside it,
     * so a blocking cancel or release never holds the monitor. Because every install method
     * refuses after cancelled is set, nothing registered later can escape this method.
     */
    public void cancel() {
      Call callToCancel;
      Thread threadToInterrupt;
      WebView webViewToDestroy;
      CountDownLatch latchToRelease;
      MediaMetadataRetriever retrieverToRelease;
      synchronized (this) {
        cancelled.set(true);
        callToCancel = call;
        call = null;
        threadToInterrupt = worker;
        worker = null;
        if (threadToInterrupt != null) {
          threadToInterrupt.interrupt();
        }
        webViewToDestroy = webView;
        webView = null;
        latchToRelease = waitLatch;
        waitLatch = null;
        retrieverToRelease = retriever;
        retriever = null;
      }
      if (callToCancel != null) {
        callToCancel.cancel();
      }
      if (latchToRelease != null) {
        latchToRelease.countDown();
      }
      if (retrieverToRelease != null) {
        try {
          retrieverToRelease.release();
        } catch (Exception ignored) {
          // Release failures are ignored.
        }
      }
      if (webViewToDestroy != null) {
        new Handler(Looper.getMainLooper()).post(() -> {
          webViewToDestroy.stopLoading();
          webViewToDestroy.destroy();
        });
      }
    }
  }

  /**
   * Decoded wire command. Its fields mirror the header, plus the two UTF-8 strings that follow it.
   */
  public static final class Action {
    final int operation;
    final int kind;
    final long transferToken;
    final long maximumBytes;
    final long remainingDeadlineMs;
    final String sourceUri;
    final String stagingUri;

    public Action(int operation, int kind, long transferToken, long maximumBytes,
           long remainingDeadlineMs, String sourceUri, String stagingUri) {
      this.operation = operation;
      this.kind = kind;
      this.transferToken = transferToken;
      this.maximumBytes = maximumBytes;
      this.remainingDeadlineMs = remainingDeadlineMs;
      this.sourceUri = sourceUri;
      this.stagingUri = stagingUri;
    }

    /**
     * After the 'DRAA' magic, the layout is little-endian: version u16 (must be 1), operation u8,
     * kind u8, token at 8, an unnamed long at 16, maximumBytes at 24, deadline at 32, then source
     * and staging lengths as u32 at 40 and 44. The source bytes and staging bytes follow, with
     * nothing after them. Example: 20 source bytes and 30 staging bytes need exactly 98 bytes.
     */
    public static Action decode(byte[] wire) {
      if (wire == null || wire.length < ACTION_HEADER_BYTES
          || wire[0] != 'D' || wire[1] != 'R' || wire[2] != 'A' || wire[3] != 'A') {
        throw new IllegalArgumentException("bad DRAA");
      }
      ByteBuffer buffer = ByteBuffer.wrap(wire).order(ByteOrder.LITTLE_ENDIAN);
      ((Buffer) buffer).position(4);
      if (Short.toUnsignedInt(buffer.getShort()) != 1) {
        throw new IllegalArgumentException("bad DRAA version");
      }
      int operation = Byte.toUnsignedInt(buffer.get());
      int kind = Byte.toUnsignedInt(buffer.get());
      long token = buffer.getLong();
      // Skipped in sequence. Its value is only checked, by the absolute read at 16, to be non-zero
      // for non-drop operations.
      buffer.getLong();
      long maximumBytes = buffer.getLong();
      long deadline = buffer.getLong();
      long sourceLength = Integer.toUnsignedLong(buffer.getInt());
      long stagingLength = Integer.toUnsignedLong(buffer.getInt());
      boolean dropCommand = operation == 5;
      // Lengths are checked against the wire size before the int casts below, so the slices cannot
      // run past the array.
      if (operation < 1 || operation > 5 || kind < 1 || kind > 6
          || sourceLength > MAX_URI_BYTES || stagingLength > MAX_URI_BYTES
          || ACTION_HEADER_BYTES + sourceLength + stagingLength != wire.length
          || (!dropCommand && (token == 0 || buffer.getLong(16) == 0))
          || (dropCommand && token != 0) || maximumBytes < 0
          || deadline < 0) {
        throw new IllegalArgumentException("invalid DRAA shape");
      }
      int sourceEnd = ACTION_HEADER_BYTES + (int) sourceLength;
      String source = decode(wire, ACTION_HEADER_BYTES, sourceEnd);
      String staging = decode(wire, sourceEnd, wire.length);
      if (hasControl(source) || hasControl(staging)
          || !validOperationShape(operation, kind, token, maximumBytes, deadline, source, staging)) {
        throw new IllegalArgumentException("invalid DRAA operation shape");
      }
      return new Action(operation, kind, token, maximumBytes, deadline, source, staging);
    }

    /**
     * Rules per operation. Operation 1 needs a source, a staging URI, a positive cap and deadline,
     * and a kind other than 3. Operation 2 needs the same but no staging URI. Operation 3 needs
     * kind 3, cap 0 and no staging URI. Operation 4 carries only a token, and 5 only a source with
     * a zero token.
     */
    private static boolean validOperationShape(
        int operation, int kind, long token, long maximumBytes, long deadline,
        String source, String staging
    ) {
      switch (operation) {
        case 1:
          return token != 0 && maximumBytes > 0 && deadline > 0
              && !source.isEmpty() && !staging.isEmpty() && kind != 3;
        case 2:
          return token != 0 && maximumBytes > 0 && deadline > 0
              && !source.isEmpty() && staging.isEmpty() && kind != 3;
        case 3:
          return token != 0 && maximumBytes == 0 && deadline > 0
              && !source.isEmpty() && staging.isEmpty() && kind == 3;
        case 4:
          return token != 0 && maximumBytes == 0 && deadline == 0
              && source.isEmpty() && staging.isEmpty();
        case 5:
          return token == 0 && maximumBytes == 0 && deadline == 0
              && !source.isEmpty() && staging.isEmpty();
        default:
          return false;
      }
    }

    private static String decode(byte[] wire, int start, int end) {
      try {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(wire, start, end - start))
            .toString();
      } catch (CharacterCodingException exception) {
        throw new IllegalArgumentException("invalid DRAA UTF-8", exception);
      }
    }
  }

  /**
   * Result record. Outcome 1 comes only from ready and outcome 2 only from redirect; failure codes
   * are supplied by callers.
   */
  public static final class Fact {
    final int outcome;
    final long token;
    final int httpStatus;
    final int width;
    final int height;
    final long observedBytes;
    final long durationMs;
    final String location;
    final String mime;

    public Fact(int outcome, long token, int httpStatus, int width, int height,
         long observedBytes, long durationMs, String location, String mime) {
      this.outcome = outcome;
      this.token = token;
      // Negative statuses clamp to 0.
      this.httpStatus = Math.max(0, httpStatus);
      this.width = width;
      this.height = height;
      this.observedBytes = observedBytes;
      this.durationMs = durationMs;
      this.location = location;
      this.mime = mime;
    }

    public static Fact failed(long token, int outcome, int httpStatus) {
      return new Fact(outcome, token, httpStatus, 0, 0, 0, 0, "", "");
    }

    public static Fact ready(long token, int httpStatus, int width, int height,
                      long observedBytes, long durationMs, String mime) {
      return new Fact(1, token, httpStatus, width, height, observedBytes,
          durationMs, "", canonicalMime(mime));
    }

    public static Fact redirect(long token, int httpStatus, String location) {
      return new Fact(2, token, httpStatus, 0, 0, 0, 0, location, "");
    }

    /**
     * Mirrors decode's layout with magic 'DRAF': version 1, an outcome byte and a zero pad byte,
     * token, status, width, height, observed bytes and duration. The location and MIME lengths
     * follow, then their UTF-8 bytes. Example: a redirect with a 30-byte Location encodes to 82
     * bytes.
     */
    public byte[] encode() {
      byte[] locationBytes = location.getBytes(StandardCharsets.UTF_8);
      byte[] mimeBytes = mime.getBytes(StandardCharsets.UTF_8);
      ByteBuffer buffer = ByteBuffer.allocate(
          FACT_HEADER_BYTES + locationBytes.length + mimeBytes.length
      ).order(ByteOrder.LITTLE_ENDIAN);
      buffer.put((byte) 'D').put((byte) 'R').put((byte) 'A').put((byte) 'F');
      buffer.putShort((short) 1);
      buffer.put((byte) outcome).put((byte) 0);
      buffer.putLong(token).putInt(httpStatus).putInt(width).putInt(height);
      buffer.putLong(observedBytes).putLong(durationMs);
      buffer.putInt(locationBytes.length).putInt(mimeBytes.length);
      buffer.put(locationBytes).put(mimeBytes);
      return buffer.array();
    }
  }

  /**
   * Reports whether the bytes pass every check that Action.decode applies.
   */
  public static boolean isCanonicalActionForTesting(byte[] wire) {
    try {
      Action.decode(wire);
      return true;
    } catch (RuntimeException exception) {
      return false;
    }
  }

  /**
   * A probe with ready false makes fetchAndProbe and probeLocal report outcome 4.
   */
  public static final class Probe {
    final boolean ready;
    final int width;
    final int height;
    final long durationMs;
    final String mime;

    public Probe(boolean ready, int width, int height, long durationMs, String mime) {
      this.ready = ready;
      this.width = width;
      this.height = height;
      this.durationMs = durationMs;
      this.mime = mime;
    }
  }

  /**
   * The private constructor means only this class raises it. As a checked exception, it has to be
   * declared along its path to run, which maps it to outcome 7.
   */
  public static final class TooLargeException extends Exception {
    private TooLargeException() {}
  }
}
