/*
 * Keeps SurfaceSession objects under generated surface ids and also records, for each instance id,
 * the surface ids created for it, so callers can look up, render into and tear down surfaces
 * either by surface or by instance. Both maps and the id counter are guarded by mLock. Finishing
 * handlers, marking sessions destroyed and dispatching callbacks all happen after the lock is
 * released, working on ids or sessions copied out under it. A surface id is issued by
 * createSurface, used through lookups such as getLive, rendererForSurface and
 * dispatchSurfaceCallback, and ended by destroySurface, destroySurfacesForInstance or clear.
 * "Live" means the session is still registered and reports isAlive.
 */
package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.util.ArrayList;
import java.util.List;

public final class SurfaceSessionRegistry {
    /**
     * Bound to the main looper so dispatchSurfaceCallback can move callbacks onto the main thread
     * when called from elsewhere.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<SurfaceSession> mBySurfaceId = new SparseArray<>();
    /**
     * Surface ids per instance in creation order, so later entries are newer;
     * activeSurfaceIdForInstance depends on this when it scans from the end. An instance's entry
     * is dropped once its list becomes empty.
     */
    private final SparseArray<List<Integer>> mSurfaceIdsByInstanceId = new SparseArray<>();
    private final Object mLock = new Object();
    /**
     * Starts at 1, so issued ids are positive and -1 can mean "none" to callers.
     */
    private int mNextSurfaceId = 1;

    public SurfaceSession destroySurface(int surfaceId) {
        return destroySurface(surfaceId, true);
    }

    /**
     * Removes the session from both maps under the lock, then optionally finishes its handlers and
     * marks it destroyed outside the lock. Returns the removed session, or null for an unknown id,
     * so a second call with the same id does nothing.
     */
    public SurfaceSession destroySurface(int surfaceId, boolean finishHandlers) {
        SurfaceSession session;
        synchronized (mLock) {
            session = mBySurfaceId.get(surfaceId);
            if (session == null) {
                return null;
            }
            mBySurfaceId.remove(surfaceId);
            removeSurfaceFromInstanceLocked(session.instanceId(), surfaceId);
        }

        // Passing false removes and marks the session destroyed but leaves its handlers
        // unfinished.
        if (finishHandlers) {
            finishSessionHandlers(session);
        }
        session.markDestroyed();
        return session;
    }

    private void finishSessionHandlers(SurfaceSession session) {
        if (session == null) {
            return;
        }
        session.finishHandlers();
    }

    /**
     * Caller must hold mLock. When the counter reaches Integer.MAX_VALUE it wraps to 1 before
     * returning, so issued ids stay within 1 to MAX_VALUE - 1.
     */
    private int nextSurfaceIdLocked() {
        if (mNextSurfaceId == Integer.MAX_VALUE) {
            mNextSurfaceId = 1;
        }
        return mNextSurfaceId++;
    }

    /**
     * Caller must hold mLock. Walks backward so that removing by index does not skip the entry
     * that slides into the removed slot; null entries are dropped as well.
     */
    private void removeSurfaceFromInstanceLocked(int instanceId, int surfaceId) {
        List<Integer> ids = mSurfaceIdsByInstanceId.get(instanceId);
        if (ids == null) {
            return;
        }
        for (int i = ids.size() - 1; i >= 0; i--) {
            Integer id = ids.get(i);
            // The null check comes first because comparing an Integer with an int unboxes it.
            if (id == null || id == surfaceId) {
                ids.remove(i);
            }
        }
        if (ids.isEmpty()) {
            mSurfaceIdsByInstanceId.remove(instanceId);
        }
    }

    /**
     * For example, with ids [3, 5, 8] where 8 is live without a renderer and 5 has one, this
     * returns 5; with no renderer anywhere it returns 8, and with no live session it returns -1.
     */
    public int activeSurfaceIdForInstance(int instanceId) {
        // 优先返回已挂载 renderer 的最新存活 Surface，否则返回最新存活 Surface
        List<SurfaceSession> sessions = sessionsForInstance(instanceId);
        int liveSurfaceId = -1;
        for (int i = sessions.size() - 1; i >= 0; i--) {
            SurfaceSession session = sessions.get(i);
            // Rechecked because a session can stop being alive after sessionsForInstance built the
            // list.
            if (session == null || !session.isAlive()) {
                continue;
            }
            if (liveSurfaceId < 0) {
                liveSurfaceId = session.surfaceId();
            }
            if (session.renderer() != null) {
                return session.surfaceId();
            }
        }
        return liveSurfaceId;
    }

    /**
     * Returns false when the surface is not live or the renderer is null, leaving the session
     * unchanged.
     */
    public boolean attachRenderer(int surfaceId, ViewRenderer renderer) {
        SurfaceSession session = getLive(surfaceId);
        if (session == null || renderer == null) {
            return false;
        }
        session.attachRenderer(renderer);
        return true;
    }

    /**
     * Copies the sessions out under the lock, empties both maps and resets the counter, then
     * finishes handlers and marks each session destroyed outside the lock. Ids issued afterwards
     * start again at 1.
     */
    public void clear() {
        ArrayList<SurfaceSession> sessions = new ArrayList<>();
        synchronized (mLock) {
            for (int i = 0; i < mBySurfaceId.size(); i++) {
                SurfaceSession session = mBySurfaceId.valueAt(i);
                if (session != null) {
                    sessions.add(session);
                }
            }
            mBySurfaceId.clear();
            mSurfaceIdsByInstanceId.clear();
            mNextSurfaceId = 1;
        }

        for (SurfaceSession session : sessions) {
            finishSessionHandlers(session);
            session.markDestroyed();
        }
    }

    /**
     * Returns the new surface id, or -1 without registering anything when instanceId is negative
     * or module is null; instance id 0 is accepted.
     */
    public int createSurface(int instanceId, WasmModule module, Object nativeHandle,
                      String targetPackage, BaseAdActivity.AdActivityConfig config,
                      AdCallbackListener callbackListener) {
        if (instanceId < 0 || module == null) {
            return -1;
        }
        synchronized (mLock) {
            int surfaceId = nextSurfaceIdLocked();
            SurfaceSession session = new SurfaceSession(
                    surfaceId,
                    instanceId,
                    module,
                    nativeHandle,
                    targetPackage,
                    config,
                    callbackListener
            );
            mBySurfaceId.put(surfaceId, session);

            List<Integer> ids = mSurfaceIdsByInstanceId.get(instanceId);
            if (ids == null) {
                ids = new ArrayList<>();
                mSurfaceIdsByInstanceId.put(instanceId, ids);
            }
            ids.add(surfaceId);
            return surfaceId;
        }
    }

    /**
     * Returns the sessions it actually destroyed, or an empty list for an unknown instance. Each
     * destroySurface call takes the lock again, so an id removed concurrently returns null and is
     * skipped.
     */
    public List<SurfaceSession> destroySurfacesForInstance(int instanceId) {
        List<SurfaceSession> destroyed = new ArrayList<>();
        List<Integer> ids;
        synchronized (mLock) {
            ids = mSurfaceIdsByInstanceId.get(instanceId);
            if (ids == null || ids.isEmpty()) {
                return destroyed;
            }
            // Copied because destroySurface edits this same list through
            // removeSurfaceFromInstanceLocked while the loop below iterates.
            ids = new ArrayList<>(ids);
        }
        for (Integer id : ids) {
            if (id == null) {
                continue;
            }
            SurfaceSession session = destroySurface(id, true);
            if (session != null) {
                destroyed.add(session);
            }
        }
        return destroyed;
    }

    /**
     * Uses get rather than getLive, so a renderer can be detached from a session that is still
     * registered but no longer alive.
     */
    public boolean detachRenderer(int surfaceId, ViewRenderer renderer) {
        SurfaceSession session = get(surfaceId);
        return session != null && session.detachRenderer(renderer);
    }

    /**
     * Returns true as soon as the callback has run or been posted; off the main thread, a true
     * result does not mean dispatchCallback has run yet. The posted runnable holds the session, so
     * it can still run after the surface is destroyed.
     */
    public boolean dispatchSurfaceCallback(int surfaceId, String function, String data) {
        SurfaceSession session = getLive(surfaceId);
        if (session == null) {
            return false;
        }
        Runnable dispatch = () -> session.dispatchCallback(function, data);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            mMainHandler.post(dispatch);
        }
        return true;
    }

    /**
     * Only finishes handlers of live sessions; they stay registered and are not marked destroyed.
     */
    public void finishSurfacesForInstance(int instanceId) {
        for (SurfaceSession session : sessionsForInstance(instanceId)) {
            finishSessionHandlers(session);
        }
    }

    public SurfaceSession get(int surfaceId) {
        synchronized (mLock) {
            return mBySurfaceId.get(surfaceId);
        }
    }

    /**
     * Null both for unknown ids and for registered sessions that report not alive.
     */
    public SurfaceSession getLive(int surfaceId) {
        SurfaceSession session = get(surfaceId);
        return session == null || !session.isAlive() ? null : session;
    }

    /**
     * Scans every registered session under the lock and stops at the first live one with a
     * renderer.
     */
    public boolean hasLiveRenderedSurface() {
        synchronized (mLock) {
            for (int i = 0; i < mBySurfaceId.size(); i++) {
                SurfaceSession session = mBySurfaceId.valueAt(i);
                if (session != null && session.isAlive() && session.renderer() != null) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isLive(int surfaceId) {
        return getLive(surfaceId) != null;
    }

    public void registerCallbackHandler(int surfaceId, SurfaceSession.CallbackHandler handler) {
        SurfaceSession session = getLive(surfaceId);
        if (session != null) {
            session.registerHandler(handler);
        }
    }

    public ViewRenderer rendererForSurface(int surfaceId) {
        SurfaceSession session = getLive(surfaceId);
        return session == null ? null : session.renderer();
    }

    /**
     * Returns a new list of live sessions in creation order, empty for an unknown instance. The
     * lock is released before the getLive calls, each of which takes it again.
     */
    public List<SurfaceSession> sessionsForInstance(int instanceId) {
        List<Integer> ids;
        synchronized (mLock) {
            ids = mSurfaceIdsByInstanceId.get(instanceId);
            if (ids == null || ids.isEmpty()) {
                return new ArrayList<>();
            }
            ids = new ArrayList<>(ids);
        }
        ArrayList<SurfaceSession> sessions = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            if (id == null) {
                continue;
            }
            SurfaceSession session = getLive(id);
            if (session != null) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    /**
     * Uses get so a handler can be removed even after the session stops being alive.
     */
    public void unregisterCallbackHandler(int surfaceId, SurfaceSession.CallbackHandler handler) {
        SurfaceSession session = get(surfaceId);
        if (session != null) {
            session.unregisterHandler(handler);
        }
    }
}
