/*
 * Looks up an MSA OAID SDK through reflection, prepares it once, and then fetches the device OAID
 * asynchronously, reporting each outcome as an OAIDResult with a numeric code. Callers must call
 * init first: it runs prepareSDK and then checkCertificate through AsyncExecutor and sets ready,
 * and fetchOAID refuses to run until ready is true. A fetch calls the SDK's InitSdk with a dynamic
 * proxy of its listener interface, then waits on a latch that the proxy releases when the SDK
 * calls back with an ID supplier. A second pooled task bounds that wait and posts the final result
 * to the main thread.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.util.ExpTwoTuple;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * OAID 客户端
 */

public class ExpOAIDClient {
    private static final String TAG = "ExpOAIDClient";
    private static final long DEFAULT_INIT_TIMEOUT_MS = 300L;
    /**
     * Longest time in milliseconds the fetch task waits for the SDK callback; the watcher in
     * handleFetchTaskExecution waits this plus 1000 ms, so 10000 ms in total.
     */
    private static final long DEFAULT_FETCH_TIMEOUT_MS = 9000L;

    // 使用可复用的线程池处理异步任务
    private static final ExecutorService OAID_EXECUTOR = Executors.newFixedThreadPool(2,
            new java.util.concurrent.ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // Each pooled thread is a daemon at minimum priority; a fetch places two jobs
                    // here, the fetch task itself and the watcher that waits on its future.
                    Thread thread = new Thread(r, "TapAd-OAID");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });

    // 类级别的 SDK 可用性检测（只检测一次，避免重复反射）
    private static volatile Boolean oaidSdkAvailable = null;
    /**
     * Static like oaidSdkAvailable, so the lookup outcome is shared by every client instance; a
     * null oaidSdkAvailable means not yet checked, and this flag is only ever set to true.
     */
    private static volatile boolean oaidSdkCheckLogged = false;

    /**
     * Receives the init outcome: 0 on success, -1 for a null context, 1001 or 1002 from the
     * checks, 1004 if the task fails.
     */
    public interface InitListener {
        void onResult(OAIDResult oaidResult);
    }

    /**
     * Receives the fetch outcome together with the OAID, which is an empty string on every error
     * path.
     */
    public interface FetchOAIDListener {
        void onResult(OAIDResult oaidResult, String oaid);
    }

    /**
     * Classes resolved by prepareSDK; jLibrary is only assigned on the second and third package
     * layouts.
     */
    private Class<?> midSDKHelper;
    private Class<?> identifyListener;
    private Class<?> idSupplier;
    private Class<?> jLibrary;
    /**
     * ready gates fetchOAID; initialized is set after any finished check, but only ready makes
     * init return early, so a failed init runs its checks again on the next call.
     */
    private boolean ready = false;
    private boolean initialized = false;

    /**
     * Stays null when the helper has no InitCert(Context, String), in which case checkCertificate
     * passes without reading the asset.
     */
    private Method loadCertMethod = null;

    /**
     * The same instance is handed to every successful init listener, including the immediate
     * answer when the client is already ready.
     */
    public OAIDResult initSuccessResult = new OAIDResult.Builder()
            .withResponseCode(0)
            .withMessage("NO ERROR")
            .build();

    /**
     * The null-context and already-ready cases answer synchronously on the caller's thread;
     * otherwise the checks run through AsyncExecutor.executeIO and the listener gets their result
     * from its callback.
     */
    public void init(InitListener initListener, Context context) {
        if (initListener == null) {
            throw new RuntimeException("initListener is null");
        }

        if (context == null) {
            initListener.onResult(new OAIDResult.Builder()
                    .withResponseCode(-1)
                    .withMessage("context is null")
                    .build());
            return;
        }

        if (initialized && ready) {
            initListener.onResult(initSuccessResult);
            return;
        }

        java.util.concurrent.Callable<OAIDResult> initTask = new java.util.concurrent.Callable<OAIDResult>() {
            @Override
            public OAIDResult call() throws Exception {
                // SDK classes must be resolved before the certificate check, because
                // checkCertificate relies on loadCertMethod, which prepareSDK sets.
                if (!prepareSDK(context)) {
                    initialized = true;
                    return new OAIDResult.Builder()
                            .withResponseCode(1001)
                            .withMessage("The MSA OAID SDK is Not imported into the project / UnSupported MSA OAID SDK version")
                            .build();
                }

                if (!checkCertificate(context)) {
                    initialized = true;
                    return new OAIDResult.Builder()
                            .withResponseCode(1002)
                            .withMessage("The certificate configuration is abnormal; Pls check certificate file name is ${packageName}.cert.pem and file is placed in the src/main/assets")
                            .build();
                }

                ready = true;
                initialized = true;
                return initSuccessResult;
            }
        };

        AsyncExecutor.executeIO(initTask, new AsyncExecutor.ResultCallback<OAIDResult>() {
            @Override
            public void onSuccess(OAIDResult oaidResult) {
                initListener.onResult(oaidResult);
            }

            @Override
            public void onError(Exception e) {
                // Any exception thrown by the task arrives here and is reported as 1004.
                initListener.onResult(new OAIDResult.Builder()
                        .withResponseCode(1004)
                        .withMessage("OAID client init interrupted")
                        .build());
            }
        });
    }

    /**
     * Requires a successful init; a null context (-1) and a not-ready client (1001) are answered
     * synchronously with an empty OAID, while every other result is posted to the main thread.
     */
    public void fetchOAID(FetchOAIDListener fetchListener, Context context) {
        if (fetchListener == null) {
            throw new RuntimeException("fetchOAIDListener is null");
        }

        if (context == null) {
            fetchListener.onResult(createErrorResult(-1, "Context is null"), "");
            return;
        }

        if (!ready) {
            fetchListener.onResult(createErrorResult(1001, "OAID Client not ready"), "");
            return;
        }

        long timeout = DEFAULT_FETCH_TIMEOUT_MS;
        java.util.concurrent.Callable<ExpTwoTuple<OAIDResult, String>> fetchTask = createFetchTask(context, timeout);

        handleFetchTaskExecution(fetchTask, timeout, fetchListener, context);
    }

    /**
     * 执行 fetchOAID 任务并处理结果
     */
    private void handleFetchTaskExecution(java.util.concurrent.Callable<ExpTwoTuple<OAIDResult, String>> fetchTask,
            long timeout,
            FetchOAIDListener fetchListener,
            Context context) {
        // The watcher blocks on this future for timeout plus 1000 ms, e.g. 10000 ms for the
        // default 9000 ms, so the task's own 9000 ms latch timeout normally reports first.
        Future<ExpTwoTuple<OAIDResult, String>> future = OAID_EXECUTOR.submit(fetchTask);

        OAID_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ExpTwoTuple<OAIDResult, String> result = future.get(timeout + 1000L,
                            TimeUnit.MILLISECONDS);

                    AsyncExecutor.runOnMain(() -> fetchListener.onResult(result.paramA, result.paramB));
                } catch (java.util.concurrent.TimeoutException e) {
                    // cancel(true) interrupts the task's latch wait so its pool thread is
                    // released; the listener still receives 2003 with an empty OAID.
                    future.cancel(true);
                    final OAIDResult timeoutResult = createErrorResult(2003,
                            "OAID client fetch timeout");
                    AsyncExecutor.runOnMain(() -> fetchListener.onResult(timeoutResult, ""));
                } catch (Exception e) {
                    // Covers interruption of the watcher and any exception thrown inside the task,
                    // which get() wraps in an ExecutionException.
                    future.cancel(true);
                    final OAIDResult errorResult = createErrorResult(2004,
                            "OAID client fetch interrupted");
                    AsyncExecutor.runOnMain(() -> fetchListener.onResult(errorResult, ""));
                }
            }
        });
    }

    /**
     * 创建 fetchOAID 任务
     */
    private java.util.concurrent.Callable<ExpTwoTuple<OAIDResult, String>> createFetchTask(final Context context,
            final long timeout) {
        return new java.util.concurrent.Callable<ExpTwoTuple<OAIDResult, String>>() {
            @Override
            public ExpTwoTuple<OAIDResult, String> call() throws Exception {

                // oaidResult and resultBuilder are shared with the proxy handler, which fills them
                // during the SDK callback before it releases the latch.
                StringBuilder oaidResult = new StringBuilder();
                OAIDResult.Builder resultBuilder = new OAIDResult.Builder();
                CountDownLatch latch = new CountDownLatch(1);

                InvocationHandler oaidCallbackHandler = createOAIDCallbackHandler(latch, oaidResult, resultBuilder);

                try {
                    // InitSdk(Context, boolean, listener) is looked up on the helper class and
                    // called statically, with the proxy as the listener.
                    Method invoke = midSDKHelper.getDeclaredMethod("InitSdk", Context.class, boolean.class,
                            identifyListener);
                    Object supplierProxy = Proxy.newProxyInstance(context.getClassLoader(),
                            new Class[] { identifyListener }, oaidCallbackHandler);
                    Object result = invoke.invoke(null, context, true, supplierProxy);

                    if (result == null) {
                        resultBuilder.withResponseCode(2002)
                                .withMessage("MSA interface error");
                        return ExpTwoTuple.create(resultBuilder.build(), "");
                    }

                    // A return value that is not an Integer throws ClassCastException here, which
                    // the catch below reports as 2002.
                    int msaCode = (int) result;
                    // 只有 1008614 / 1008610 表示结果将通过回调返回
                    if (1008614 != msaCode && 1008610 != msaCode) {
                        latch.countDown();
                        // E.g. 1008612 becomes 2001 with the message "UnSupported devices"; a code
                        // missing from getMSAErrorMessage gets an empty message.
                        resultBuilder.withResponseCode(2001)
                                .withMessage(getMSAErrorMessage(msaCode));
                        return ExpTwoTuple.create(resultBuilder.build(), "");
                    }
                } catch (Throwable e) {
                    // Catches a missing InitSdk signature, failures inside the reflective call and
                    // the cast above; all become 2002 with an empty OAID.
                    latch.countDown();
                    resultBuilder.withResponseCode(2002)
                            .withMessage("MSA interface error");
                    return ExpTwoTuple.create(resultBuilder.build(), "");
                }

                // 等待回调结果
                boolean finished = latch.await(timeout, TimeUnit.MILLISECONDS);
                // If finished with no OAID, the code set by the callback stands, either 2005, 2003
                // or 2001.
                if (finished && oaidResult.length() > 0) {
                    if (resultBuilder.build().getResponseCode() == 0) {
                        resultBuilder.withResponseCode(0).withMessage("NO ERROR");
                    }
                } else if (!finished) {
                    // No callback released the latch in time, so 2003 replaces any code set
                    // earlier.
                    resultBuilder.withResponseCode(2003)
                            .withMessage("OAID client fetch timeout");
                }

                // The OAID text is empty unless the handler appended a valid, sanitized ID.
                return ExpTwoTuple.create(resultBuilder.build(), oaidResult.toString());
            }
        };
    }

    /**
     * 创建 OAID 回调处理器
     */
    private InvocationHandler createOAIDCallbackHandler(final CountDownLatch latch,
            final StringBuilder oaidResult,
            final OAIDResult.Builder resultBuilder) {
        // Every call on the proxy lands here; method names other than OnSupport and onSupport get
        // an empty string from extractOAIDFromCallback and do not release the latch.
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String methodName = method.getName();

                try {
                    String oaid = extractOAIDFromCallback(method, args);
                    // A valid ID is sanitized and stored with code 0; a non-empty invalid one sets
                    // 2005, which stays because the empty-result branch below does not fire.
                    if (OaidValidator.isValid(oaid)) {
                        oaidResult.append(OaidValidator.sanitize(oaid));
                        resultBuilder.withResponseCode(0).withMessage("NO ERROR");
                    } else if (!TextUtils.isEmpty(oaid)) {
                        resultBuilder.withResponseCode(2005)
                                .withMessage("OAID client fetch result is invalid");
                    }

                    // countDown：回调方法（OnSupport / onSupport）返回即释放；空结果记为不支持
                    if ("OnSupport".equals(methodName) || "onSupport".equals(methodName)) {
                        // Empty means the supplier reported no support or returned nothing, e.g.
                        // OnSupport(false, ...) ends as 2001 "UnSupported devices".
                        if (TextUtils.isEmpty(oaid)) {
                            setFetchError(resultBuilder, 2001, getMSAErrorMessage(1008612));
                        }
                        latch.countDown();
                    }
                } catch (Throwable e) {
                    // Any reflection or cast failure still releases the latch so the fetch task
                    // stops waiting at once rather than running into its timeout; it is reported
                    // as 2003.
                    setFetchError(resultBuilder, 2003, "OAID client fetch timeout");
                    latch.countDown();
                }

                return null;
            }
        };
    }

    /**
     * 从回调中提取 OAID
     */
    private String extractOAIDFromCallback(Method method, Object[] args)
            throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        String methodName = method.getName();

        // Two callback shapes are handled: OnSupport(boolean, supplier) and onSupport(supplier).
        if ("OnSupport".equals(methodName)) {
            return extractOAIDFromOnSupport(args);
        } else if ("onSupport".equals(methodName)) {
            return extractOAIDFromOnSupportBool(args);
        }

        return "";
    }

    /**
     * 从 OnSupport 回调中提取 OAID
     */
    private String extractOAIDFromOnSupport(Object[] args)
            throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        if (args == null || args.length <= 0) {
            return "";
        }

        // args[0] is unboxed as the support flag, and args[1] is only read when it is true.
        boolean supported = (Boolean) args[0];

        if (!supported) {
            return "";
        }

        // getOAID is found on the IdSupplier class resolved by prepareSDK and invoked on the
        // supplier argument.
        Method getOAID = idSupplier.getDeclaredMethod("getOAID");
        return (String) getOAID.invoke(args[1]);
    }

    /**
     * 从 onSupport(Object) 回调中提取 OAID
     */
    private String extractOAIDFromOnSupportBool(Object[] args)
            throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        if (args == null || args.length <= 0) {
            return "";
        }

        // Single-argument form: args[0] is the supplier itself.
        Method getOAID = idSupplier.getDeclaredMethod("getOAID");
        return (String) getOAID.invoke(args[0]);
    }

    /**
     * 创建错误结果
     */
    private OAIDResult createErrorResult(int responseCode, String message) {
        return new OAIDResult.Builder()
                .withResponseCode(responseCode)
                .withMessage(message)
                .build();
    }

    /**
     * 设置获取错误
     */
    private void setFetchError(OAIDResult.Builder resultBuilder, int responseCode, String message) {
        resultBuilder.withResponseCode(responseCode).withMessage(message);
    }

    /**
     * A failure here caches the SDK as unavailable, so later prepareSDK calls on any instance
     * return false at once.
     */
    private boolean initJLibraryEntry(Context context) {
        try {
            Method initEntryMethod = jLibrary.getDeclaredMethod("InitEntry", Context.class);
            initEntryMethod.invoke(null, context);
            return true;
        } catch (Throwable t) {
            oaidSdkAvailable = Boolean.FALSE;
            return false;
        }
    }

    /**
     * 使用反射检测并准备 miitmdid SDK。若未集成则返回 false。
     * 检测失败的结果会被静态缓存，避免重复检测。
     */
    private boolean prepareSDK(Context context) {
        // 已有缓存结果时直接返回
        if (oaidSdkAvailable != null) {
            if (!oaidSdkAvailable && !oaidSdkCheckLogged) {
                oaidSdkCheckLogged = true;
            }
            return oaidSdkAvailable;
        }
        try {
            // Without the helper class nothing else can be used, so its absence is cached as
            // unavailable.
            midSDKHelper = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (Throwable e) {
            // 不打印异常堆栈，只标记为不可用
            oaidSdkAvailable = Boolean.FALSE;
            if (!oaidSdkCheckLogged) {
                oaidSdkCheckLogged = true;
            }
            return false;
        }
        try {
            // InitCert is optional; when the helper lacks it, loadCertMethod stays null.
            loadCertMethod = midSDKHelper.getMethod("InitCert", Context.class, String.class);
        } catch (NoSuchMethodException ignored) {
        }

        try {
            // Three package layouts are tried in turn; this first one needs no JLibrary entry and
            // returns without writing oaidSdkAvailable, so a later call repeats the lookup.
            identifyListener = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            idSupplier = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
            // 静默成功，不记录日志
            return true;
        } catch (Exception e) {
            try {
                // Second layout: the supplier interfaces plus JLibrary, whose InitEntry must
                // succeed.
                identifyListener = Class.forName("com.bun.supplier.IIdentifierListener");
                idSupplier = Class.forName("com.bun.supplier.IdSupplier");
                jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
                return initJLibraryEntry(context);
            } catch (Exception ex) {
                try {
                    // Third layout, with the same JLibrary requirement.
                    identifyListener = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                    idSupplier = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
                    return initJLibraryEntry(context);
                } catch (Exception exx) {
                    // Classes loaded by earlier attempts stay assigned; a JLibrary found earlier
                    // must still have its entry run, and success is cached only when the helper,
                    // listener and supplier classes are all set.
                    if (jLibrary != null && !initJLibraryEntry(context)) {
                        return false;
                    }
                    if (midSDKHelper != null && identifyListener != null && idSupplier != null) {
                        oaidSdkAvailable = Boolean.TRUE;
                        return true;
                    }
                    if (!oaidSdkCheckLogged) {
                        oaidSdkCheckLogged = true;
                    }
                    oaidSdkAvailable = Boolean.FALSE;
                    return false;
                }
            }
        }
    }

    /**
     * Passes when InitCert is absent or returns true or null; fails on an empty or unreadable PEM,
     * a false return, or any thrown error.
     */
    private boolean checkCertificate(Context context) {
        if (loadCertMethod == null) {
            // 无证书校验方法，直接放行
            return true;
        }
        try {
            String pem = loadPemFromAssetFile(context);
            if (TextUtils.isEmpty(pem)) {
                return false;
            }
            Object result = loadCertMethod.invoke(null, context, pem);
            if (result != null && !(boolean) result) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Maps known MSA failure codes to text; any other code, including the callback codes 1008610
     * and 1008614, maps to an empty string.
     */
    private static String getMSAErrorMessage(int code) {
        switch (code) {
            case 1008611:
                return "Unsupported manufactures";
            case 1008612:
                return "UnSupported devices";
            case 1008613:
                return "Load certificate error.Pls confirm msa certificate";
            case 1008615:
                return "Call msa sdk error";
            default:
                return "";
        }
    }

    /**
     * 加载 PEM 证书文件
     */
    public static String loadPemFromAssetFile(Context context) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            // The asset name is the package name plus ".cert.pem", e.g. com.example.app.cert.pem.
            String certName = context.getPackageName() + ".cert.pem";
            inputStream = context.getAssets().open(certName);

            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder certBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is rejoined with '\n', so any non-empty text ends with a newline and
                // CRLF line endings become LF.
                certBuilder.append(line);
                certBuilder.append('\n');
            }

            return certBuilder.toString();
        } catch (Exception e) {
            // Any failure, such as a missing asset, yields an empty string, which checkCertificate
            // treats as a failed check.
            return "";
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only after an init whose SDK lookup and certificate check both passed.
     */
    public boolean isReady() {
        return ready;
    }
}
