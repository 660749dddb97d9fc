/*
 * Runs file downloads as tasks on a pool of three worker threads and registers each task by a
 * numeric id and by the canonical path of its target file, so a second start for the same path
 * attaches to the running task instead of opening another transfer. start resolves and checks the
 * target, registers the Task under taskLock, checks network and storage, optionally prepares a
 * notification, then submits the transfer. The transfer reports back through TransferCallback,
 * which updates notifications and forwards each event to the task's current Subscription.
 * Complete, cancel and error remove the task through take. Start, progress, pause and resume
 * events go through deliverActive, which drops them if the task was removed before delivery.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class AndroidDownloadHost {

    /**
     * Used as both the core and the maximum pool size, so at most three transfers run at once and
     * later ones wait in the unbounded queue.
     */
    private static final int MAX_CONCURRENT_TRANSFERS = 3;
    private static final String TAG = "AndroidDownloadHost";
    /**
     * Delay between a pause and the timed cancel scheduled in onPaused.
     */
    private static final long PAUSED_TASK_TTL_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * Volatile so the double-checked initialisation in get publishes a fully constructed host to
     * other threads.
     */
    private static volatile AndroidDownloadHost instance;

    private final Context appContext;
    /**
     * Delivers events to main-thread observers and runs the pause timeout. The timeout is the only
     * message posted with its Task as token, so removeCallbacksAndMessages(task) clears just that
     * timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = createExecutor();
    /**
     * Ids start at 1, so a real task id never equals the -1 that start returns on refusal.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Guards tasks and tasksByTarget together so the two maps always hold the same set of tasks.
     */
    private final Object taskLock = new Object();
    private final SparseArray<Task> tasks = new SparseArray<>();
    /**
     * Keyed by canonical target path, so each output file has at most one registered task.
     */
    private final Map<String, Task> tasksByTarget = new HashMap<>();
    private final File defaultDirectory;
    private final AndroidDownloadNotifications notifications;

    /**
     * Every callback is a no-op by default, so subclasses override only the events they need.
     */
    public abstract static class Observer {

        /**
         * Returning false runs callbacks directly on whichever thread raised the event, often a
         * transfer worker thread.
         */
        public boolean deliverOnMainThread() {
            return true;
        }

        public void onStarted(int id, int callbackToken) {
        }

        public void onProgress(int id, int callbackToken, float progress, long downloadedBytes, long contentLength) {
        }

        public void onPaused(int id, int callbackToken, float progress) {
        }

        public void onResumed(int id, int callbackToken, float progress) {
        }

        public void onCanceled(int id, int callbackToken) {
        }

        public void onError(int id, int callbackToken, int errorCode, String errorMessage) {
        }

        public void onComplete(int id, int callbackToken, File file) {
        }
    }

    public static final class NotificationSpec {
        final String title;
        final String iconUrl;

        public NotificationSpec(String title) {
            this(title, "");
        }

        public NotificationSpec(String title, String iconUrl) {
            this.title = title;
            this.iconUrl = iconUrl;
        }
    }

    /**
     * Token and observer travel in one immutable object, so a single volatile write replaces both
     * and a reader never pairs a new token with an old observer.
     */
    public static final class Subscription {
        final int callbackToken;
        final Observer observer;

        public Subscription(int callbackToken, Observer observer) {
            this.callbackToken = callbackToken;
            this.observer = observer;
        }
    }

    public static final class Task {
        final int id;
        final String targetKey;
        final AndroidFileTransfer transfer;
        final NotificationSpec notification;
        /**
         * Volatile because start may replace it on a caller thread while callbacks read it on
         * worker threads.
         */
        volatile Subscription subscription;

        public Task(
                int id,
                String targetKey,
                int callbackToken,
                AndroidFileTransfer transfer,
                Observer observer,
                NotificationSpec notification
        ) {
            this.id = id;
            this.targetKey = targetKey;
            this.transfer = transfer;
            this.notification = notification;
            this.subscription = new Subscription(callbackToken, observer);
        }

        /**
         * Replaces the previous subscriber, which receives no further events from this task.
         */
        public void subscribe(int callbackToken, Observer observer) {
            this.subscription = new Subscription(callbackToken, observer);
        }
    }

    /**
     * Keeps the application context rather than the caller's context, so the singleton does not
     * hold on to an activity.
     */
    public static AndroidDownloadHost get(Context context) {
        if (instance == null) {
            synchronized (AndroidDownloadHost.class) {
                if (instance == null) {
                    instance = new AndroidDownloadHost(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AndroidDownloadHost(Context context) {
        appContext = context;
        defaultDirectory = DownloadUtils.getDefaultDownloadDir(context);
        notifications = AndroidDownloadNotifications.get(context);
        ApkNotificationReceiver.ensureRegistered(context);
    }

    /**
     * Worker threads run one step below normal priority so transfers yield to foreground work.
     */
    private static ExecutorService createExecutor() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                MAX_CONCURRENT_TRANSFERS,
                MAX_CONCURRENT_TRANSFERS,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    private final AtomicInteger sequence = new AtomicInteger(1);

                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(
                                runnable,
                                "DirichletTransfer-" + sequence.getAndIncrement()
                        );
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    }
                }
        );
        return pool;
    }

    public int start(String url, int callbackToken, Observer observer) {
        return start(url, callbackToken, null, observer);
    }

    /**
     * Builds a request for the default directory; any RuntimeException while building or starting
     * is reported as -1 instead of being thrown.
     */
    public int start(String url, int callbackToken, NotificationSpec notification, Observer observer) {
        try {
            AndroidDownloadRequest request = new AndroidDownloadRequest.Builder()
                    .url(url)
                    .targetDirectory(defaultDirectory.getAbsolutePath())
                    .build();
            return start(request, callbackToken, notification, observer);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Returns the task id, or -1 when refused. Example: a second call for a path whose transfer
     * accepts attaching returns the first task's id, and the new observer and token replace the
     * old ones.
     */
    public int start(
            AndroidDownloadRequest request,
            int callbackToken,
            NotificationSpec notification,
            Observer observer
    ) {
        if (request == null || request.getUrlCount() == 0) {
            return -1;
        }
        File target = resolveTargetFile(request);
        if (target == null) {
            return -1;
        }
        String targetKey = target.getPath();
        // A no-op observer stands in for null so later delivery code needs no null checks.
        Observer nonNullObserver = observer != null ? observer : new Observer() {
        };

        Task task;
        boolean attached;
        synchronized (taskLock) {
            task = tasksByTarget.get(targetKey);
            if (task != null) {
                // An existing task whose transfer refuses attachment blocks the request; no second
                // task for the same path is made.
                if (!task.transfer.canAttach()) {
                    return -1;
                }
                task.subscribe(callbackToken, nonNullObserver);
                attached = true;
            } else {
                int taskId = nextId.getAndIncrement();
                AndroidFileTransfer transfer = new AndroidFileTransfer(request);
                task = new Task(taskId, targetKey, callbackToken, transfer, nonNullObserver, notification);
                transfer.setCallback(new TransferCallback(taskId));
                tasks.put(taskId, task);
                tasksByTarget.put(targetKey, task);
                attached = false;
            }
        }

        // An attached request skips the network and storage checks and only resumes a paused or
        // pausing transfer.
        if (attached) {
            target.getName();
            if (task.transfer.isPausedOrPausing()) {
                resume(task.id);
            }
            return task.id;
        }

        // Failures after registration still return the id: the task is removed and onError carries
        // the code, so callers must watch the observer and not just the return value.
        if (!DownloadUtils.isNetworkAvailable(appContext)) {
            fail(task, 1001, "Network unavailable");
            return task.id;
        }
        File directory = target.getParentFile();
        // The size of any partial file already at the target is passed to the storage check along
        // with the expected size.
        long existingBytes = target.isFile() ? target.length() : 0L;
        if (!DownloadUtils.hasEnoughStorage(directory, request.getExpectedSize(), existingBytes)) {
            fail(task, -504, "Insufficient storage for download");
            return task.id;
        }
        if (notification != null) {
            notifications.prepare(task.id, notification.title, notification.iconUrl);
        }
        // When the executor rejects the transfer, the task is unregistered directly with take
        // rather than fail, so no onError is delivered and the caller sees only -1.
        if (!schedule(task)) {
            take(task.id, task.transfer);
            if (notification != null) {
                notifications.cancel(task.id);
            }
            return -1;
        }
        return task.id;
    }

    /**
     * Accepts only files lying directly inside the root directory. Example: a file name of
     * "../x.apk" or "sub/x.apk" resolves to a path whose parent is not the canonical root, so it
     * yields null.
     */
    private File resolveTargetFile(AndroidDownloadRequest request) {
        if (request == null) {
            return null;
        }
        String fileName = request.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadUtils.extractFileName(request.getPrimaryUrl());
        }
        File rootDirectory = request.getTargetDirectory() == null
                ? defaultDirectory
                : new File(request.getTargetDirectory());
        try {
            File root = rootDirectory.getCanonicalFile();
            File resolved = new File(root, fileName).getCanonicalFile();
            return root.equals(resolved.getParentFile()) ? resolved : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports false, instead of throwing, when the executor rejects the submission.
     */
    private boolean schedule(Task task) {
        try {
            executor.execute(task.transfer);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the target only when validateFile reports 0 for it, otherwise null.
     */
    public File findCompletedFile(AndroidDownloadRequest request) {
        File target = resolveTargetFile(request);
        return isCompletedFileValid(request, target) ? target : null;
    }

    public File getDefaultDirectory() {
        return defaultDirectory;
    }

    public boolean isCompletedFileValid(AndroidDownloadRequest request, File file) {
        return DownloadUtils.validateFile(request, file) == 0;
    }

    /**
     * Only asks the transfer to pause; the paused event and its notification arrive later through
     * onPaused.
     */
    public void pause(int taskId) {
        Task task = find(taskId);
        if (task != null) {
            task.transfer.pause();
        }
    }

    /**
     * Nothing is rescheduled unless the transfer accepts the resume request.
     */
    public void resume(int taskId) {
        Task task = find(taskId);
        if (task == null || !task.transfer.requestResume()) {
            return;
        }
        scheduleResumed(task);
    }

    /**
     * Clears any pending pause timeout before resubmitting, so a resumed task is not cancelled by
     * an earlier pause. The notification gets zero for bytes, length and speed because only the
     * progress fraction is at hand here.
     */
    private void scheduleResumed(Task task) {
        mainHandler.removeCallbacksAndMessages(task);
        if (!schedule(task)) {
            fail(task, 1099, "Unable to resume transfer");
            return;
        }
        float progress = task.transfer.getProgress();
        if (task.notification != null) {
            notifications.showProgress(task.id, (int) (progress * 100), 0, 0, 0);
        }
        Subscription subscription = task.subscription;
        deliverActive(
                task,
                subscription,
                () -> subscription.observer.onResumed(task.id, subscription.callbackToken, progress)
        );
    }

    /**
     * The notification is dismissed at once, but the task stays registered until the transfer
     * reports onCanceled, which calls take and notifies the observer.
     */
    public void cancel(int taskId) {
        Task task = find(taskId);
        if (task == null) {
            return;
        }
        if (task.notification != null) {
            notifications.cancel(taskId);
        }
        task.transfer.cancel();
    }

    private Task find(int taskId) {
        synchronized (taskLock) {
            return tasks.get(taskId);
        }
    }

    /**
     * Removes the task only if it still owns expectedTransfer, so a late callback from an old
     * transfer cannot unregister a newer task with the same id. The path entry is removed only
     * when it still points at this task.
     */
    private Task take(int taskId, AndroidFileTransfer expectedTransfer) {
        Task task;
        synchronized (taskLock) {
            task = tasks.get(taskId);
            if (task == null || (expectedTransfer != null && task.transfer != expectedTransfer)) {
                return null;
            }
            tasks.remove(taskId);
            if (tasksByTarget.get(task.targetKey) == task) {
                tasksByTarget.remove(task.targetKey);
            }
        }
        // Drops the pending pause timeout of a task that is leaving the registry.
        mainHandler.removeCallbacksAndMessages(task);
        return task;
    }

    /**
     * Delivers without checking registration, because terminal events are sent after the task has
     * already been removed.
     */
    private void deliver(Subscription subscription, Runnable runnable) {
        if (subscription.observer.deliverOnMainThread()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Registration is checked when the event actually runs. A progress event posted before
     * onComplete removes the task is therefore dropped, so observers never see activity after a
     * terminal event.
     */
    private void deliverActive(Task task, Subscription subscription, Runnable runnable) {
        Runnable activeDelivery = () -> {
            if (find(task.id) == task) {
                runnable.run();
            }
        };
        if (subscription.observer.deliverOnMainThread()) {
            mainHandler.post(activeDelivery);
        } else {
            activeDelivery.run();
        }
    }

    /**
     * take returns null when another terminal path already removed this task, which keeps a task
     * from reporting more than one terminal event.
     */
    private void fail(Task task, int errorCode, String message) {
        Task removed = take(task.id, task.transfer);
        if (removed == null) {
            return;
        }
        if (removed.notification != null) {
            notifications.showFailed(removed.id, message);
        }
        Subscription subscription = removed.subscription;
        deliver(
                subscription,
                () -> subscription.observer.onError(
                        removed.id,
                        subscription.callbackToken,
                        errorCode,
                        safeMessage(message)
                )
        );
    }

    /**
     * Substitutes a fixed message when the transfer gives a null or empty one.
     */
    private static String safeMessage(String message) {
        return message == null || message.isEmpty() ? "Android file transfer failed" : message;
    }

    /**
     * One callback per task id; every method checks that the registered task still owns the
     * reporting transfer before acting.
     */
    public final class TransferCallback implements AndroidFileTransfer.Callback {

        private final int id;

        public TransferCallback(int id) {
            this.id = id;
        }

        @Override
        public void onStart(AndroidFileTransfer transfer) {
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            if (task.notification != null) {
                notifications.showStarted(task.id);
            }
            Subscription subscription = task.subscription;
            deliverActive(
                    task,
                    subscription,
                    () -> subscription.observer.onStarted(task.id, subscription.callbackToken)
            );
        }

        @Override
        public void onProgress(
                AndroidFileTransfer transfer,
                float progress,
                long downloadedBytes,
                long contentLength,
                long speedBps
        ) {
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            if (task.notification != null) {
                notifications.showProgress(
                        task.id,
                        (int) (progress * 100),
                        downloadedBytes,
                        contentLength,
                        speedBps
                );
            }
            Subscription subscription = task.subscription;
            deliverActive(
                    task,
                    subscription,
                    () -> subscription.observer.onProgress(
                            task.id,
                            subscription.callbackToken,
                            progress,
                            downloadedBytes,
                            contentLength
                    )
            );
        }

        @Override
        public void onComplete(AndroidFileTransfer transfer, File file) {
            // take both checks ownership and removes the task, so completion is reported only
            // once.
            Task task = take(id, transfer);
            if (task == null) {
                return;
            }
            if (task.notification != null) {
                notifications.showComplete(task.id, file);
            }
            Subscription subscription = task.subscription;
            deliver(subscription, () -> subscription.observer.onComplete(task.id, subscription.callbackToken, file));
        }

        @Override
        public void onError(AndroidFileTransfer transfer, int errorCode, String errorMessage) {
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            fail(task, errorCode, errorMessage);
        }

        @Override
        public void onCanceled(AndroidFileTransfer transfer) {
            Task task = take(id, transfer);
            if (task == null) {
                return;
            }
            if (task.notification != null) {
                notifications.cancel(task.id);
            }
            Subscription subscription = task.subscription;
            deliver(subscription, () -> subscription.observer.onCanceled(task.id, subscription.callbackToken));
        }

        @Override
        public void onPaused(AndroidFileTransfer transfer) {
            // A pause from a transfer no longer registered under this id is ignored and schedules
            // no timeout.
            Task task = find(id);
            if (task == null || task.transfer != transfer) {
                return;
            }
            float progress = transfer.getProgress();
            if (task.notification != null) {
                notifications.showPaused(task.id, (int) (progress * 100));
            }
            Subscription subscription = task.subscription;
            deliverActive(
                    task,
                    subscription,
                    () -> subscription.observer.onPaused(task.id, subscription.callbackToken, progress)
            );
            // A task left paused too long is canceled and its partial file dropped.
            mainHandler.postAtTime(
                    () -> {
                        if (find(task.id) == task) {
                            cancel(task.id);
                            task.transfer.discardPartialFile();
                        }
                    },
                    task,
                    SystemClock.uptimeMillis() + PAUSED_TASK_TTL_MS
            );
            // A resume requested while the pause was in progress is picked up here;
            // scheduleResumed also clears the timeout posted just above.
            if (transfer.completePauseCallbackAndConsumePendingResume()) {
                scheduleResumed(task);
            }
        }
    }
}
