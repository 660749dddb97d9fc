/*
 * Reports user actions through an exported function of a shared WASM core module and delivers one
 * success or error to the caller's Callback. submit validates the input and queues start on the IO
 * executor. start makes sure the core is initialized and loads the module asynchronously. invoke
 * then checks the export and publisher setup, creates a WasmAdInstance whose result callback
 * routes into finish, and calls the export with the actions serialized as JSON. A per-request
 * AtomicBoolean stops both the module's result and a thrown submission from reporting.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WasmUserActionReporter {
    /**
     * Used both to probe the module for the export and to call it, so the two cannot disagree.
     */
    private static final String EXPORT_SUBMIT = "user_action_submit";

    private WasmUserActionReporter() {
    }

    /**
     * Posts the error to the main thread and has no once-only guard, so it is only used on paths
     * where no instance callback can also fire.
     */
    private static void fail(Callback callback, String message) {
        AsyncExecutor.runOnMain(() -> callback.onError(new AdException(Constants.AdError.ERROR_CODE_UNKNOWN, message)));
    }

    private static void failOnce(Callback callback, AtomicBoolean finished, String message) {
        if (finished.compareAndSet(false, true)) {
            fail(callback, message);
        }
    }

    /**
     * Runs when the module reports back, on whatever thread delivers that result rather than via
     * the main-thread post used by fail. The compareAndSet makes the first of this or failOnce the
     * only outcome, and the instance is disposed before the caller is notified.
     */
    private static void finish(Callback callback,
                               WasmAdInstance instance,
                               AtomicBoolean finished,
                               String type,
                               String responseJson) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        if (instance != null) {
            instance.dispose();
        }
        if ("onUserActionSuccess".equals(type)) {
            callback.onSuccess();
            return;
        }
        // Defaults apply when the response is null (parsed as "{}"), malformed, or lacks a field.
        // For example, {"code":1001,"message":"x"} yields AdException(1001, "x"), while "{}"
        // yields the unknown code and "user action request failed".
        int code = Constants.AdError.ERROR_CODE_UNKNOWN;
        String message = "user action request failed";
        try {
            JSONObject object = new JSONObject(responseJson == null ? "{}" : responseJson);
            code = object.optInt("code", code);
            message = object.optString("message", message);
        } catch (Throwable ignore) {
        }
        callback.onError(new AdException(code, message));
    }

    private static void invoke(Context context,
                               DirichletRuntime runtime,
                               UserAction[] actions,
                               Callback callback,
                               WasmModule module) {
        if (module == null || !module.hasFunction(EXPORT_SUBMIT)) {
            fail(callback, "user action reporter unavailable");
            return;
        }
        // The publisher must be installed in this runtime before the export is called.
        if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
            fail(callback, "ADN publisher is not initialized");
            return;
        }

        AtomicBoolean finished = new AtomicBoolean();
        // The result lambda must exist before the instance does, so it reads the instance through
        // this holder, which is filled in once create returns.
        AtomicReference<WasmAdInstance> instanceRef = new AtomicReference<>();
        WasmAdInstance instance = WasmAdInstance.create(module,
                (type, responseJson) ->
                        finish(callback, instanceRef.get(), finished, type, responseJson)).get();
        if (instance == null) {
            fail(callback, "user action reporter unavailable");
            return;
        }
        instanceRef.set(instance);
        try {
            // requestJson runs inside the try, so an array holding only nulls ends here through
            // its IllegalArgumentException. It is reported as a submission failure after the
            // instance is disposed.
            module.callVoid(EXPORT_SUBMIT, instance.instanceId(), requestJson(actions).toString());
        } catch (Throwable ignored) {
            instance.dispose();
            failOnce(callback, finished, "user action submission failed");
        }
    }

    /**
     * Skips null entries and maps each remaining action to an object with action_type,
     * action_time, amount and is_win under a top-level "actions" array.
     */
    private static JSONObject requestJson(UserAction[] actions) throws JSONException {
        JSONArray native_actions = new JSONArray();
        for (UserAction action : actions) {
            if (action == null) {
                continue;
            }
            native_actions.put(new JSONObject()
                    .put("action_type", action.actionType)
                    .put("action_time", action.actionTime)
                    .put("amount", action.amount)
                    .put("is_win", action.winStatus));
        }
        // The caller only checked that the array length is non-zero, so this catches arrays whose
        // entries were all null.
        if (native_actions.length() == 0) {
            throw new IllegalArgumentException("user actions are empty");
        }
        return new JSONObject().put("actions", native_actions);
    }

    /**
     * Runs on the IO executor. Any exception from initialization or from scheduling the load
     * becomes a single "initialization failed" error.
     */
    private static void start(Context context, UserAction[] actions, Callback callback) {
        try {
            if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(context)) {
                fail(callback, "shared Core unavailable");
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            // The loader answers through this callback, so invoke may run later and on the
            // loader's thread.
            WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
                @Override
                public void onLoaded(WasmModule module) {
                    invoke(context, runtime, actions, callback, module);
                }

                @Override
                public void onError(Exception error) {
                    fail(callback, "shared Core module unavailable");
                }
            });
        } catch (Throwable ignored) {
            fail(callback, "shared Core initialization failed");
        }
    }

    public static void submit(UserAction[] actions, Callback callback) {
        // With no callback there is nowhere to report, so the request is dropped silently.
        if (callback == null) {
            return;
        }
        Context context = AppContextHolder.get();
        if (context == null || actions == null || actions.length == 0) {
            fail(callback, "invalid user action request");
            return;
        }
        // If the IO executor refuses the task, the caller gets an error at once instead of
        // waiting.
        if (!AsyncExecutor.tryExecuteIO(() -> start(context, actions, callback))) {
            fail(callback, "user action executor is saturated");
        }
    }
}
