/*
 * Singleton that carries reward capsule commands and events between processes of one app as
 * broadcast intents on a package-scoped action. Each intent carries an op, a session id and the
 * owner's pid. Commands act only in processes whose pid differs from owner_pid. Events, whose op
 * starts with event_, act only in the process whose pid equals owner_pid, and only if an
 * OwnerCallback is registered for that session. A process must call init before it hears anything,
 * but sending works without init.
 */
package com.tapsdk.tapad.group.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mirrors RewardCapsuleHost into the app's other processes, for providers whose reward screen runs
 * in a process of its own. The owner process broadcasts start, render, close, stop and select to
 * the app's own package; each other process that called init runs the capsule there and sends its
 * host events back to the owner, whose registered OwnerCallback receives them as RemoteEvents.
 */
public final class RewardCapsuleProcessBridge {
    private static final RewardCapsuleProcessBridge INSTANCE = new RewardCapsuleProcessBridge();
    /**
     * The action is appended to the package name, so each app has its own action: package
     * com.example.game gives com.example.game.dirichlet.REWARD_CAPSULE.
     */
    private static final String ACTION = ".dirichlet.REWARD_CAPSULE";

    /**
     * A second registration for the same session replaces the first.
     */
    private final Map<String, OwnerCallback> owners = new ConcurrentHashMap<>();
    private volatile boolean initialized;

    public static RewardCapsuleProcessBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronization plus the initialized flag register only one receiver per process, even if
     * several components call init. A null context leaves the bridge uninitialized for a later
     * call.
     */
    public synchronized void init(Context context) {
        if (initialized || context == null) {
            return;
        }
        // The application context lets the receiver outlive the component that called init; the
        // fallback covers a context that has no application context.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        IntentFilter filter = new IntentFilter(app.getPackageName() + ACTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handle(app, intent);
            }
        };
        // From API 33 a runtime receiver must declare whether it is exported, and
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 there is no export flag, so the receiver is guarded by a permission
            // named after the package, which a sender must hold for its broadcast to be delivered.
            app.registerReceiver(receiver, filter,
                    app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The flag is set last, so if registerReceiver throws, the bridge stays uninitialized and
        // init can be tried again.
        initialized = true;
    }

    public void registerOwner(String sessionId, OwnerCallback callback) {
        if (sessionId != null && callback != null) {
            // Null ids or callbacks are ignored, since ConcurrentHashMap rejects null keys and
            // values.
            owners.put(sessionId, callback);
        }
    }

    public void unregisterOwner(String sessionId) {
        if (sessionId != null) {
            owners.remove(sessionId);
        }
    }

    public void startRemote(Context context, String sessionId) {
        send(context, op("start", sessionId));
    }

    public void stopRemote(Context context, String sessionId) {
        send(context, op("stop", sessionId));
    }

    public void closeRemote(Context context, String sessionId) {
        send(context, op("close", sessionId));
    }

    public void renderRemote(Context context, String sessionId, JSONObject data) {
        // A null payload is sent as "{}" so the receiving side always has JSON text to parse.
        send(context, op("render", sessionId).putExtra("data", data == null ? "{}" : data.toString()));
    }

    /** The process hostPid keeps the capsule; every other process stops it. */
    public void selectHost(Context context, String sessionId, int hostPid) {
        // The owner never acts on select itself, because handle drops commands that carry its own
        // pid.
        send(context, op("select", sessionId).putExtra("host_pid", hostPid));
    }

    private static Intent op(String op, String sessionId) {
        // owner_pid identifies the sender: the sender skips its own commands, and events are later
        // addressed back to that pid.
        return new Intent().putExtra("op", op).putExtra("session", sessionId)
                .putExtra("owner_pid", Process.myPid());
    }

    private static void send(Context context, Intent intent) {
        // A null context or a missing session drops the message with no error.
        if (context == null || intent.getStringExtra("session") == null) {
            return;
        }
        // setPackage limits delivery to receivers inside this app.
        intent.setAction(context.getPackageName() + ACTION).setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void handle(Context context, Intent intent) {
        String op = intent.getStringExtra("op");
        String sessionId = intent.getStringExtra("session");
        // A missing extra reads as -1, which matches no real pid: such a command runs in every
        // receiving process, and such an event reaches no owner.
        int ownerPid = intent.getIntExtra("owner_pid", -1);
        int myPid = Process.myPid();
        if (op == null || sessionId == null) {
            return;
        }
        if (op.startsWith("event_")) {
            // Every process with a receiver gets each event, so the pid test keeps it for the
            // owner alone; if the session has no registered owner, the event is dropped.
            OwnerCallback owner = ownerPid == myPid ? owners.get(sessionId) : null;
            if (owner != null) {
                deliver(owner, op, intent);
            }
            return;
        }
        // The owner process also receives its own command broadcasts, and this return keeps
        // commands acting only in the other processes.
        if (ownerPid == myPid) {
            return;
        }
        RewardCapsuleHost host = RewardCapsuleHost.getInstance();
        if ("start".equals(op)) {
            // The RemoteHostCallback carries the owner's pid, so each host event from this process
            // is broadcast back to that owner.
            host.start(context, sessionId, null, new RemoteHostCallback(context, sessionId, ownerPid));
        } else if ("render".equals(op)) {
            try {
                // A missing or malformed payload makes the JSONObject constructor throw, and the
                // render is skipped.
                host.render(context, sessionId, new JSONObject(intent.getStringExtra("data")));
            } catch (Exception ignored) {
            }
        } else if ("close".equals(op)) {
            host.close(context, sessionId);
        } else if ("stop".equals(op) || ("select".equals(op) && intent.getIntExtra("host_pid", -1) != myPid)) {
            host.stop(context, sessionId);
        }
    }

    private static void deliver(OwnerCallback owner, String op, Intent intent) {
        // A missing pid becomes -1, and RemoteEvent turns missing names into empty strings.
        RemoteEvent event = new RemoteEvent(intent.getIntExtra("remote_pid", -1),
                intent.getStringExtra("remote_process"), intent.getStringExtra("remote_activity"));
        switch (op) {
            case "event_attached":
                owner.onRemoteHostAttached(event);
                break;
            case "event_click":
                owner.onRemoteHostClick(event);
                break;
            case "event_close":
                // closed reads false when the extra is absent.
                owner.onRemoteCloseResult(event, intent.getBooleanExtra("closed", false),
                        intent.getStringExtra("reason"));
                break;
            case "event_resumed":
                owner.onRemoteHostResumed(event);
                break;
            case "event_paused":
                owner.onRemoteHostPaused(event);
                break;
            // Other event_ ops are ignored.
            default:
                break;
        }
    }

    /** Runs in a remote process and sends its capsule's host events to the owner process. */
    private static final class RemoteHostCallback implements RewardCapsuleHost.Callback {
        private final Context context;
        private final String sessionId;
        private final int ownerPid;

        RemoteHostCallback(Context context, String sessionId, int ownerPid) {
            this.context = context;
            this.sessionId = sessionId;
            this.ownerPid = ownerPid;
        }

        /**
         * Each event sends the owner's pid back as owner_pid, which is what routes it to the owner
         * in handle.
         */
        private Intent event(String op, RewardCapsuleHost.HostEvent event) {
            return new Intent().putExtra("op", op).putExtra("session", sessionId).putExtra("owner_pid", ownerPid)
                    .putExtra("remote_pid", event.processId).putExtra("remote_process", event.processName)
                    .putExtra("remote_activity", event.activityName);
        }

        @Override
        public void onHostAttached(RewardCapsuleHost.HostEvent event) {
            send(context, event("event_attached", event));
        }

        @Override
        public void onHostResumed(RewardCapsuleHost.HostEvent event) {
            send(context, event("event_resumed", event));
        }

        @Override
        public void onHostPaused(RewardCapsuleHost.HostEvent event) {
            send(context, event("event_paused", event));
        }

        @Override
        public void onHostClick(RewardCapsuleHost.HostEvent event) {
            send(context, event("event_click", event));
        }

        @Override
        public void onCloseResult(RewardCapsuleHost.HostEvent event, boolean dismissed, String reason) {
            // The host's dismissed flag travels as the closed extra that deliver reads.
            send(context, event("event_close", event).putExtra("closed", dismissed).putExtra("reason", reason));
        }
    }

    /**
     * These methods run on the owner's main thread, since init registers the receiver without a
     * handler.
     */
    public interface OwnerCallback {
        void onRemoteHostAttached(RemoteEvent event);

        void onRemoteHostClick(RemoteEvent event);

        void onRemoteCloseResult(RemoteEvent event, boolean closed, String reason);

        void onRemoteHostResumed(RemoteEvent event);

        void onRemoteHostPaused(RemoteEvent event);
    }

    /** The process and activity a remote capsule attached to; null names read as "". */
    public static final class RemoteEvent {
        public final int remotePid;
        public final String remoteProcessName;
        public final String remoteActivityName;

        public RemoteEvent(int remotePid, String remoteProcessName, String remoteActivityName) {
            this.remotePid = remotePid;
            this.remoteProcessName = remoteProcessName == null ? "" : remoteProcessName;
            this.remoteActivityName = remoteActivityName == null ? "" : remoteActivityName;
        }
    }
}
