/*
 * Runs any number of Android MediaPlayer instances, each stored under an integer handle together
 * with a host view that supplies its Surface or SurfaceHolder. A play request is recorded as a
 * pending flag until preparation and surface readiness both hold: the first surface sets the data
 * source and calls prepareAsync, and the prepared or surface-ready event then starts playback.
 * Player errors and prepare timeouts share one retry budget of three, with waits that grow per
 * attempt, before a one-way terminal error is reported. While a player plays, a background thread
 * polls its position and posts the results to the main thread. Audio focus is shared by all
 * players. Release detaches the view on the main thread and hands the MediaPlayer to a single
 * background executor.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.video.MediaPlayerPool;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Playback state machine for both SurfaceView and TextureView.
 * Surface availability is treated as a first-class part of playback readiness.
 */
@SuppressWarnings("unused")
public class VideoPlayer {

    private static final String TAG = "VideoPlayer";

    /**
     * One budget covers both error retries and prepare timeouts through retryCount, which goes
     * back to zero only when a first frame is dispatched. With the 1000 ms base, retries after
     * errors wait 1000, 2000 and 3000 ms.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * This cap counts attempts in one recovery episode. The counter resets on surface ready, on
     * host attach or visibility, and on explicit play or resume. Each attempt runs 120 ms after it
     * is scheduled.
     */
    private static final int MAX_SURFACE_RECOVERY_COUNT = 3;
    private static final long SURFACE_RECOVERY_DELAY_MS = 120L;
    /**
     * If prepareAsync has not reported prepared within 30 s, the timeout runnable either counts a
     * retry or ends the player with a terminal error.
     */
    private static final long PREPARE_TIMEOUT_MS = 30_000L;
    private static final long RETRY_DELAY_BASE_MS = 1000L;
    /**
     * A 250 ms poll means progress callbacks arrive at most about four times per second for each
     * playing player.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 250L;
    /**
     * For players that don't use TextureView, a polled position of 0.05 s or more counts as the
     * first frame if no rendering-start info has arrived. TextureView players never use this
     * fallback.
     */
    private static final float FIRST_FRAME_PROGRESS_FALLBACK_SECONDS = 0.05f;

    /**
     * A single daemon thread runs player releases one at a time, in the order they are submitted,
     * off the main thread, and it does not keep the process alive.
     */
    private static final ExecutorService PLAYER_RELEASE_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "DirichletVideoRelease");
                thread.setDaemon(true);
                return thread;
            });

    private final Context mContext;
    /**
     * Every timer (prepare timeout, retry, surface recovery) and every result from the progress
     * thread is posted to this main-looper handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each handle to its state. Public methods guard it by synchronizing on the array itself.
     */
    private final SparseArray<PlayerInfo> mPlayers = new SparseArray<>();
    /**
     * Starts at 1, so 0 is never issued. allocateHandle and create share this counter, so handles
     * from either path don't repeat until the int wraps.
     */
    private final AtomicInteger mHandleGenerator = new AtomicInteger(1);

    private final AudioManager mAudioManager;
    /**
     * requestAudioFocus skips the system call while this is true, and abandonAudioFocus acts only
     * when it is true.
     */
    private boolean mHasAudioFocus = false;

    /**
     * Audio focus changes apply to every player. A full loss pauses all and drops focus, a
     * transient loss pauses without dropping it, and ducking lowers every player to 0.2 of its
     * own volume.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mHasAudioFocus = true;
                // Regaining focus sets every player back to its own volume and restarts those that
                // pauseAll stopped.
                setAllVolume(1.0f);
                resumeAllInternal();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mHasAudioFocus = false;
                // Passing true also abandons focus after the pause loop, so a later start must
                // request focus again.
                pauseAllInternal(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss leaves mHasAudioFocus true, so the following GAIN restarts the
                // players that this pause marked.
                pauseAllInternal(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The duck factor multiplies each player's stored volume, so 0.5 becomes 0.1. The
                // stored value is untouched, which lets GAIN restore 0.5.
                setAllVolume(0.2f);
                break;
        }
    };

    private PreparedCallback mPreparedCallback;
    private FirstFrameCallback mFirstFrameCallback;
    private CompleteCallback mCompleteCallback;
    private ProgressCallback mProgressCallback;
    private ErrorCallback mErrorCallback;
    private SizeCallback mSizeCallback;
    private RetryCallback mRetryCallback;

    /**
     * Holds the state for one handle. released and terminalErrorReported are one-way: once either
     * is set, the listeners and most methods ignore the entry.
     */
    public static class PlayerInfo {
        MediaPlayer player;
        VideoHostView videoView;
        boolean prepared;
        boolean playing;
        boolean looping;
        float volume = 1f;
        int videoWidth;
        int videoHeight;
        String url;

        /**
         * Set when the view delivers a Surface or holder, and cleared on surface loss or
         * detachment.
         */
        boolean surfaceReady;
        /**
         * Guards against setting the data source twice. It is cleared whenever the player is
         * reset, by stop or retryPlayback, so the next prepare sets the source again.
         */
        boolean dataSourceSet;
        /**
         * pendingPlay means a start was asked for before the player was prepared or before a
         * surface existed. pendingResume means playback was paused by surface loss and should
         * continue once a surface returns.
         */
        boolean pendingPlay;
        boolean pendingResume;
        /**
         * Set by pauseAllInternal only for players it actually paused. resumeAllInternal consumes
         * it.
         */
        boolean wasPlayingBeforePause;
        volatile boolean released;
        volatile boolean terminalErrorReported;

        boolean useTextureView;
        /**
         * Volatile because the progress thread reads it when deciding whether to use the position
         * fallback.
         */
        volatile boolean firstFrameRendered;
        volatile boolean stopProgressUpdates;
        /**
         * Incremented by both the error listener and the prepare timeout, and reset only in
         * dispatchFirstFrameRendered.
         */
        int retryCount;
        /**
         * True from an error until the retry resets the player. While set, further errors are
         * swallowed and duration and position read as 0.
         */
        boolean recoveringFromError;
        int surfaceRecoveryCount;
        /**
         * These keep the exact runnables posted to mMainHandler, so the cancel helpers can remove
         * them.
         */
        Runnable surfaceRecoveryRunnable;
        Runnable prepareTimeoutRunnable;
        Runnable retryRunnable;
        /**
         * Identifies the current poller. An older thread exits its loop once this field no longer
         * refers to it.
         */
        volatile Thread progressThread;

        /**
         * Only VideoPlayer creates entries, always through createWithHandle.
         */
        private PlayerInfo() {
        }
    }

    public VideoPlayer(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // One second after construction, the main thread asks the player pool to warm up.
        mMainHandler.postDelayed(() -> MediaPlayerPool.getInstance().warmUp(2), 1000L);
    }

    /**
     * Reserves a handle without creating a player, so a caller can know the handle before calling
     * createForHandle with it.
     */
    public int allocateHandle() {
        return mHandleGenerator.getAndIncrement();
    }

    public void createForHandle(int handle, String url, boolean useTextureView) {
        createWithHandle(handle, url, useTextureView);
    }

    /**
     * Returns null for a missing, released or viewless entry. getView, by contrast, returns
     * whatever view is stored.
     */
    public View acquireViewForMount(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released || info.videoView == null) {
                return null;
            }
            return info.videoView;
        }
    }

    public int create(String url) {
        return createInternal(url, false);
    }

    public int createWithTextureView(String url) {
        return createInternal(url, true);
    }

    private int createInternal(String url, boolean useTextureView) {
        int handle = mHandleGenerator.getAndIncrement();
        createWithHandle(handle, url, useTextureView);
        return handle;
    }

    /**
     * Builds and registers an entry but sets no data source. Preparation waits for a surface-ready
     * event, or for a play call when the surface is already ready. Listeners are wired before the
     * put, so other threads only ever see a fully wired entry.
     */
    private void createWithHandle(int handle, String url, boolean useTextureView) {
        PlayerInfo info = new PlayerInfo();
        info.url = url;
        info.useTextureView = useTextureView;
        info.videoView = createVideoView(useTextureView);
        if (useTextureView) {
            // Resets the view's first-frame visibility; revealFirstFrame is called on the view
            // later, from dispatchFirstFrameRendered.
            info.videoView.resetFirstFrameVisibility();
        }
        info.player = MediaPlayerPool.getInstance().acquire();
        // The pool may return null, in which case a new MediaPlayer is used.
        if (info.player == null) {
            info.player = new MediaPlayer();
        }

        // Applies the default volume of 1 that PlayerInfo.volume starts with, so the player and
        // the stored value agree.
        info.player.setVolume(1f, 1f);

        setupPlayerListeners(handle, info);
        setupSurfaceCallbacks(handle, info);

        synchronized (mPlayers) {
            mPlayers.put(handle, info);
        }
    }

    private VideoHostView createVideoView(boolean useTextureView) {
        return new VideoHostView(mContext, useTextureView);
    }

    /**
     * Each listener captures handle and info and does nothing once the entry is released or has
     * reported a terminal error.
     */
    private void setupPlayerListeners(int handle, final PlayerInfo info) {
        info.player.setOnPreparedListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            // Preparation succeeded, so the pending timeout must not go on to count a retry.
            cancelPrepareTimeout(info);
            info.prepared = true;
            int width = mp.getVideoWidth();
            int height = mp.getVideoHeight();
            setVideoSize(handle, info, width, height);

            if (mPreparedCallback != null) mPreparedCallback.onPrepared(handle);

            // Without a surface, pendingPlay stays set and handleSurfaceReady starts playback once
            // a surface arrives.
            if (info.pendingPlay && info.surfaceReady) {
                info.pendingPlay = false;
                startPlayback(handle, info);
            }
        });

        info.player.setOnCompletionListener(mp -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            // Looping is done by seeking to 0 and starting again rather than with MediaPlayer's
            // own looping. playing stays true, so the progress thread keeps running.
            if (info.looping) {
                try {
                    mp.seekTo(0);
                    mp.start();
                } catch (Exception e) {
                    reportTerminalPlaybackError(handle, info, -1, "Failed to restart looping playback", e);
                }
                return;
            }
            info.playing = false;
            stopProgressUpdates(info);
            if (mCompleteCallback != null) mCompleteCallback.onComplete(handle);
        });

        // Always returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        info.player.setOnErrorListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return true;
            }
            cancelPrepareTimeout(info);
            // While a retry is pending, further errors are swallowed so they don't schedule extra
            // retries.
            if (info.recoveringFromError) {
                return true;
            }
            // Records whether playback was wanted in any form, so the retried prepare starts it
            // automatically through pendingPlay. For example, a player paused by pauseAll that
            // then errors has wasPlayingBeforePause set, so pendingPlay becomes true.
            boolean previouslyPlaying = info.playing
                    || info.pendingPlay
                    || info.pendingResume
                    || info.wasPlayingBeforePause;
            info.recoveringFromError = true;
            info.prepared = false;
            info.playing = false;
            resetTextureFirstFrame(info);
            info.pendingPlay = previouslyPlaying;
            info.pendingResume = false;
            stopProgressUpdates(info);

            if (info.retryCount < MAX_RETRY_COUNT) {
                notifyRetrying(handle, what, "Error code: " + what + ", extra: " + extra);
                // The wait grows linearly: retryCount goes 0 to 1 and waits 1000 ms, then 2000,
                // then 3000. A fourth error, with retryCount at 3, takes the terminal branch.
                long delay = RETRY_DELAY_BASE_MS * (++info.retryCount);
                // Removes any earlier retry so at most one is queued.
                cancelRetry(info);
                info.retryRunnable = () -> {
                    info.retryRunnable = null;
                    if (!info.released && !info.terminalErrorReported) {
                        retryPlayback(handle, info);
                    }
                };
                mMainHandler.postDelayed(info.retryRunnable, delay);
            } else {
                reportTerminalPlaybackError(handle, info, what, "Error code: " + what + ", extra: " + extra, null);
            }
            return true;
        });

        info.player.setOnInfoListener((mp, what, extra) -> {
            if (info.released || info.terminalErrorReported) {
                return false;
            }
            // Rendering start is one of several first-frame signals. dispatchFirstFrameRendered
            // decides whether it counts yet.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                dispatchFirstFrameRendered(handle, info, "info");
                return true;
            }
            return false;
        });

        info.player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (info.released || info.terminalErrorReported) {
                return;
            }
            setVideoSize(handle, info, width, height);
        });
    }

    /**
     * Every view event carries a generation. isCurrentVideoView drops events from an older
     * generation and events that arrive after release.
     */
    private void setupSurfaceCallbacks(int handle, final PlayerInfo info) {
        info.videoView.setSurfaceListener(new VideoHostView.SurfaceListener() {
            @Override
            public void onHostAttached(int generation) {
                if (!isCurrentVideoView(info, generation) || !needsSurface(info)) {
                    return;
                }
                // An attached or visible host with no surface, while playback is wanted, starts a
                // fresh recovery episode with the counter at zero.
                if (!info.surfaceReady) {
                    info.surfaceRecoveryCount = 0;
                    scheduleSurfaceRecovery(handle, info, generation);
                }
            }

            @Override
            public void onHostVisible(int generation) {
                if (!isCurrentVideoView(info, generation) || !needsSurface(info)) {
                    return;
                }
                if (!info.surfaceReady) {
                    info.surfaceRecoveryCount = 0;
                    scheduleSurfaceRecovery(handle, info, generation);
                }
            }

            @Override
            public void onHostDetached(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // Detaching the host is handled the same way as losing the surface.
                handleSurfaceLost(handle, info, generation);
            }

            @Override
            public void onSurfaceReady(int generation, Surface surface) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                // The Surface path uses setSurface and the holder path uses setDisplay. Both then
                // run the same readiness logic.
                info.player.setSurface(surface);
                handleSurfaceReady(handle, info);
            }

            @Override
            public void onSurfaceHolderReady(int generation, SurfaceHolder holder) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                info.player.setDisplay(holder);
                handleSurfaceReady(handle, info);
            }

            @Override
            public void onSurfaceLost(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return;
                }
                handleSurfaceLost(handle, info, generation);
            }

            @Override
            public boolean onFrameAvailable(int generation) {
                if (!isCurrentVideoView(info, generation)) {
                    return true;
                }
                // Passes the dispatch result back to the view. It is false while the frame cannot
                // count yet, for example when the player is not prepared or a TextureView player
                // is not playing.
                return dispatchFirstFrameRendered(handle, info, "texture");
            }
        });
    }

    /**
     * The first surface triggers preparation. Later surfaces resume or start whatever playback is
     * pending, and pendingResume wins when both flags are set.
     */
    private void handleSurfaceReady(int handle, PlayerInfo info) {
        if (info.terminalErrorReported) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryCount = 0;
        info.surfaceReady = true;
        // With a null url there is nothing to prepare, so only the pending-playback branch can
        // run.
        if (!info.dataSourceSet && info.url != null) {
            prepareWithTimeout(handle, info);
            return;
        }
        if (info.prepared && (info.pendingPlay || info.pendingResume)) {
            boolean resuming = info.pendingResume;
            info.pendingPlay = false;
            info.pendingResume = false;
            if (resuming) {
                resumePlayback(handle, info);
            } else {
                startPlayback(handle, info);
            }
        }
    }

    /**
     * Pauses active playback and turns it into pendingResume, so handleSurfaceReady continues it
     * later. The first-frame flag is cleared, so the next frame after a new surface is dispatched
     * again. Both branches schedule recovery, and scheduleSurfaceRecovery applies the filters.
     */
    private void handleSurfaceLost(int handle, PlayerInfo info, int generation) {
        resetTextureFirstFrame(info);
        if (info.surfaceReady || info.playing) {
            info.surfaceReady = false;
            if (info.playing) {
                try {
                    info.player.pause();
                } catch (Exception ignored) {
                }
                info.pendingResume = true;
                info.playing = false;
                stopProgressUpdates(info);
            }
            scheduleSurfaceRecovery(handle, info, generation);
            return;
        }
        scheduleSurfaceRecovery(handle, info, generation);
    }

    /**
     * Recovery applies only to players that don't use TextureView, that still need a surface,
     * whose view generation is current and whose view reports it is ready for recovery. A new
     * attempt replaces any pending one and runs 120 ms later on the main thread.
     */
    private void scheduleSurfaceRecovery(int handle, PlayerInfo info, int generation) {
        if (info.useTextureView
                || info.released
                || info.terminalErrorReported
                || (!info.dataSourceSet && !info.prepared && !info.pendingPlay && !info.pendingResume)
                || !isCurrentVideoView(info, generation)
                || !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        cancelSurfaceRecovery(info);
        info.surfaceRecoveryRunnable = () -> {
            info.surfaceRecoveryRunnable = null;
            recoverSurfaceIfNeeded(handle, info, generation);
        };
        mMainHandler.postDelayed(info.surfaceRecoveryRunnable, SURFACE_RECOVERY_DELAY_MS);
    }

    /**
     * Checks everything again because state can change during the 120 ms delay.
     */
    private void recoverSurfaceIfNeeded(int handle, PlayerInfo info, int generation) {
        if (info.released
                || info.terminalErrorReported
                || info.useTextureView
                || info.surfaceReady
                || !isCurrentVideoView(info, generation)
                || !info.videoView.isSurfaceRecoveryReady()) {
            return;
        }
        // Caps attempts at three per episode. Runs with the counter at 0, 1 and 2 each try, and a
        // fourth run returns here.
        if (info.surfaceRecoveryCount >= MAX_SURFACE_RECOVERY_COUNT) {
            return;
        }
        info.surfaceRecoveryCount++;
        info.videoView.recoverSurface();
        // recoverSurface may move the view to a new generation, so the generation is read again
        // before the next attempt is chained.
        if (isCurrentVideoView(info, info.videoView.getGeneration())
                && info.videoView.isAttachedToWindow()
                && !info.surfaceReady) {
            scheduleSurfaceRecovery(handle, info, info.videoView.getGeneration());
        }
    }

    /**
     * A matching generation means the event belongs to the view's current surface lifecycle.
     */
    private boolean isCurrentVideoView(PlayerInfo info, int generation) {
        return info != null
                && !info.released
                && info.videoView != null
                && info.videoView.getGeneration() == generation;
    }

    private boolean needsSurface(PlayerInfo info) {
        return info.dataSourceSet || info.prepared || info.pendingPlay || info.pendingResume;
    }

    /**
     * Focus is requested only when the player is audible, so a player at volume 0 plays without
     * taking focus. A failing start is terminal, with no retry.
     */
    private void startPlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingPlay = true;
            return;
        }
        if (info.volume > 0) {
            requestAudioFocus();
        }
        try {
            info.player.start();
            info.playing = true;
            startProgressUpdates(handle, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to start playback", e);
        }
    }

    /**
     * Seeks to the position the player reports, then starts. Like startPlayback, it only records
     * the request while there is no surface.
     */
    private void resumePlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        if (!info.surfaceReady) {
            info.pendingResume = true;
            return;
        }
        try {
            int position = info.player.getCurrentPosition();
            info.player.seekTo(position);
            info.player.start();
            info.playing = true;
            startProgressUpdates(handle, info);
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to resume playback", e);
        }
    }

    /**
     * Any previous poller is stopped first, so one thread per entry is current. Positions are read
     * on the background thread, but the progress callback and first-frame dispatch run on the main
     * thread, where stale posts are dropped.
     */
    private void startProgressUpdates(int handle, PlayerInfo info) {
        stopProgressUpdates(info);
        if (info.released || info.terminalErrorReported) {
            return;
        }
        info.stopProgressUpdates = false;
        info.progressThread = new Thread(() -> {
            Thread currentThread = Thread.currentThread();
            while (!info.stopProgressUpdates
                    && info.progressThread == currentThread
                    && info.playing
                    && !info.released
                    && !info.terminalErrorReported) {
                try {
                    if (info.prepared && !info.recoveringFromError) {
                        // Milliseconds become seconds, so 1500 ms is reported as 1.5.
                        float position = info.player.getCurrentPosition() / 1000f;
                        float duration = info.player.getDuration() / 1000f;
                        boolean shouldMarkFirstFrame = !info.firstFrameRendered
                                && !info.useTextureView
                                && position >= FIRST_FRAME_PROGRESS_FALLBACK_SECONDS;
                        mMainHandler.post(() -> {
                            if (info.released
                                    || info.terminalErrorReported
                                    || info.stopProgressUpdates
                                    || info.progressThread != currentThread) {
                                return;
                            }
                            if (shouldMarkFirstFrame) {
                                dispatchFirstFrameRendered(handle, info, "progress");
                            }
                            if (mProgressCallback != null) {
                                mProgressCallback.onProgress(handle, position, duration);
                            }
                        });
                    }
                    // The thread also sleeps while the player is unprepared or recovering, so
                    // polling keeps its interval until the loop condition fails.
                    Thread.sleep(PROGRESS_UPDATE_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    mMainHandler.post(() -> {
                        if (!info.released
                                && !info.terminalErrorReported
                                && !info.stopProgressUpdates
                                && info.playing
                                && info.progressThread == currentThread) {
                            reportTerminalPlaybackError(handle, info, -1, "Failed to query playback progress", e);
                        }
                    });
                    break;
                }
            }
        });
        info.progressThread.start();
    }

    /**
     * Sets the stop flag, clears the thread identity and interrupts the thread to cut its sleep
     * short. It does not wait for the thread to finish.
     */
    private void stopProgressUpdates(PlayerInfo info) {
        info.stopProgressUpdates = true;
        Thread t = info.progressThread;
        info.progressThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * A prepared player with a surface starts now, and one that is already playing is left alone.
     * A prepared player without a surface records the request and tries recovery. An unprepared
     * player records the request, then either tries recovery or, with a surface present and no
     * data source yet, starts preparing. If preparation is already under way, the prepared
     * listener starts playback.
     */
    public void play(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released || info.terminalErrorReported) {
                return;
            }
            if (info.prepared && info.surfaceReady && !info.playing) {
                startPlayback(handle, info);
            } else if (info.prepared && !info.surfaceReady) {
                info.pendingPlay = true;
                recoverSurfaceForExplicitPlayback(handle, info, "play");
            } else if (!info.prepared) {
                info.pendingPlay = true;
                if (!info.surfaceReady) {
                    recoverSurfaceForExplicitPlayback(handle, info, "play");
                } else if (!info.dataSourceSet && info.url != null) {
                    prepareWithTimeout(handle, info);
                }
            }
        }
    }

    public void pause(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released) {
                return;
            }
            // Clearing the pending flags stops a later surface or prepare event from restarting
            // playback.
            info.pendingPlay = false;
            info.pendingResume = false;

            boolean wasPlaying = false;
            // Checks the player's own state as well as the flag, so pause also works when the two
            // differ.
            try {
                wasPlaying = info.player.isPlaying();
            } catch (Exception ignored) {
            }
            // wasPlayingBeforePause is not set here, so resumeAll won't restart a player paused
            // this way.
            if (info.playing || wasPlaying) {
                try {
                    info.player.pause();
                } catch (Exception ignored) {
                } finally {
                    info.playing = false;
                    stopProgressUpdates(info);
                }
            }
        }
    }

    public void pauseAll() {
        pauseAllInternal(false);
    }

    /**
     * Pauses only players flagged as playing. wasPlayingBeforePause is set only when pause()
     * succeeds. Focus is released after the loop, outside the lock.
     */
    private void pauseAllInternal(boolean releaseFocus) {
        synchronized (mPlayers) {
            for (int index = 0; index < mPlayers.size(); index++) {
                PlayerInfo info = mPlayers.valueAt(index);
                if (info != null && info.playing && !info.released && !info.terminalErrorReported) {
                    try {
                        info.player.pause();
                        info.wasPlayingBeforePause = true;
                    } catch (Exception ignored) {
                    } finally {
                        info.playing = false;
                        stopProgressUpdates(info);
                    }
                }
            }
        }
        if (releaseFocus) {
            abandonAudioFocus();
        }
    }

    public void resumeAll() {
        resumeAllInternal();
    }

    /**
     * Restarts prepared players marked by pauseAll. A player without a surface gets pendingResume
     * and a recovery attempt instead. The mark is cleared in both cases, so a second call restarts
     * nothing.
     */
    private void resumeAllInternal() {
        synchronized (mPlayers) {
            for (int index = 0; index < mPlayers.size(); index++) {
                int handle = mPlayers.keyAt(index);
                PlayerInfo info = mPlayers.valueAt(index);
                if (info == null || !info.wasPlayingBeforePause || !info.prepared || info.released || info.terminalErrorReported) {
                    continue;
                }
                if (info.surfaceReady) {
                    startPlayback(handle, info);
                } else {
                    info.pendingResume = true;
                    recoverSurfaceForExplicitPlayback(handle, info, "resume");
                }
                info.wasPlayingBeforePause = false;
            }
        }
    }

    /**
     * Stops and resets the MediaPlayer, so the next play prepares again from the stored url. Any
     * pending retry or timeout is removed first so neither fires on the reset player.
     */
    public void stop(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info == null || info.released) {
                return;
            }
            try {
                cancelRetry(info);
                info.recoveringFromError = false;
                info.pendingPlay = false;
                info.pendingResume = false;
                cancelPrepareTimeout(info);
                info.player.stop();
                info.player.reset();
                info.dataSourceSet = false;
            } catch (Exception ignored) {
            } finally {
                info.prepared = false;
                info.playing = false;
                stopProgressUpdates(info);
            }
        }
    }

    public void seek(int handle, float position) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && info.prepared && !info.released) {
                // Seconds become whole milliseconds, so 2.75 seeks to 2750. The call is ignored
                // before the player is prepared.
                info.player.seekTo((int) (position * 1000));
            }
        }
    }

    /**
     * Returns 0 when the player is unprepared, recovering or released, and when the query throws.
     */
    public float getDuration(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && info.prepared && !info.recoveringFromError && !info.released) {
                try {
                    return info.player.getDuration() / 1000f;
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }

    public float getPosition(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && info.prepared && !info.recoveringFromError && !info.released) {
                try {
                    return info.player.getCurrentPosition() / 1000f;
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }
    }

    /**
     * Returns the last positive size recorded by setVideoSize, or 0 before one is known.
     */
    public float getVideoWidth(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            return info != null && !info.released ? info.videoWidth : 0;
        }
    }

    public float getVideoHeight(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            return info != null && !info.released ? info.videoHeight : 0;
        }
    }

    /**
     * The stored volume is also the multiplier that setAllVolume applies during ducking and focus
     * gain. Focus is requested when a player that is already playing becomes audible.
     */
    public void setVolume(int handle, float volume) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && !info.released) {
                info.volume = volume;
                info.player.setVolume(volume, volume);
                if (info.playing && volume > 0) {
                    requestAudioFocus();
                }
            }
        }
    }

    /**
     * Only the flag changes. The completion listener reads it when a pass ends.
     */
    public void setLooping(int handle, boolean looping) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            if (info != null && !info.released) {
                info.looping = looping;
            }
        }
    }

    /**
     * Stays false until dispatchFirstFrameRendered succeeds, and is cleared again on surface loss,
     * errors and retries.
     */
    public boolean isFirstFrameRendered(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            return info != null && info.firstFrameRendered;
        }
    }

    public View getView(int handle) {
        synchronized (mPlayers) {
            PlayerInfo info = mPlayers.get(handle);
            return info != null ? info.videoView : null;
        }
    }

    /**
     * The entry is removed under the lock, so later lookups by this handle miss at once. The
     * release work runs outside the lock.
     */
    public void destroy(int handle) {
        PlayerInfo info;
        synchronized (mPlayers) {
            info = mPlayers.get(handle);
            if (info == null) {
                return;
            }
            mPlayers.remove(handle);
        }
        releasePlayerInfo(info);
        Objects.toString(MediaPlayerPool.getInstance().getStats());
    }

    /**
     * Takes a snapshot of the entries and clears the map under the lock, releases each entry
     * outside it, and then gives up audio focus.
     */
    public void releaseAll() {
        ArrayList<PlayerInfo> pooled = new ArrayList<>();
        synchronized (mPlayers) {
            for (int index = 0; index < mPlayers.size(); index++) {
                PlayerInfo info = mPlayers.valueAt(index);
                if (info != null) {
                    pooled.add(info);
                }
            }
            mPlayers.clear();
        }
        for (PlayerInfo info : pooled) {
            releasePlayerInfo(info);
        }
        abandonAudioFocus();
        Objects.toString(MediaPlayerPool.getInstance().getStats());
    }

    /**
     * The value multiplies each player's stored volume. 1.0 restores it and 0.2 ducks it.
     */
    private void setAllVolume(float volume) {
        synchronized (mPlayers) {
            for (int index = 0; index < mPlayers.size(); index++) {
                PlayerInfo info = mPlayers.valueAt(index);
                if (info != null && !info.released) {
                    float scaled = volume * info.volume;
                    info.player.setVolume(scaled, scaled);
                }
            }
        }
    }

    /**
     * Asks for transient focus on the music stream. The flag is set only when the request is
     * granted, so a denied request is tried again at the next audible start.
     */
    private void requestAudioFocus() {
        if (mHasAudioFocus) return;
        int result = mAudioManager.requestAudioFocus(
                mAudioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        mHasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        if (mHasAudioFocus) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            mHasAudioFocus = false;
        }
    }

    /**
     * Clears the first-frame flag so the next frame is dispatched again. For TextureView players
     * it also resets the view's first-frame visibility.
     */
    private void resetTextureFirstFrame(PlayerInfo info) {
        if (info == null) {
            return;
        }
        info.firstFrameRendered = false;
        if (info.useTextureView && info.videoView != null) {
            info.videoView.resetFirstFrameVisibility();
        }
    }

    /**
     * Non-positive sizes are ignored. A size equal to the stored one is applied to the view again
     * but does not call the size callback. For example, 1280x720 from the prepared listener
     * followed by 1280x720 from a size change updates the view twice and calls back once.
     */
    private void setVideoSize(int handle, PlayerInfo info, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (info.videoWidth == width && info.videoHeight == height) {
            if (info.videoView != null) {
                info.videoView.setVideoSize(width, height);
            }
            return;
        }
        info.videoWidth = width;
        info.videoHeight = height;
        if (info.videoView != null) {
            info.videoView.setVideoSize(width, height);
        }
        if (mSizeCallback != null) {
            mSizeCallback.onSize(handle, width, height);
        }
    }

    /**
     * reset returns the player to idle, so the data source has to be set again. Preparation runs
     * now only if a surface is ready; otherwise handleSurfaceReady does it later. Clearing
     * recoveringFromError lets new errors be handled again, and pendingPlay survives the reset.
     */
    private void retryPlayback(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            boolean wasPlaying = info.pendingPlay;
            info.player.reset();
            info.dataSourceSet = false;
            info.prepared = false;
            resetTextureFirstFrame(info);
            info.recoveringFromError = false;
            info.pendingPlay = wasPlaying;
            if (info.surfaceReady) {
                prepareWithTimeout(handle, info);
            }
        } catch (Exception e) {
            info.recoveringFromError = false;
            reportTerminalPlaybackError(handle, info, -1, "Failed to retry playback", e);
        }
    }

    /**
     * Starts a fresh recovery episode at the view's current generation. TextureView players and
     * dead entries are skipped.
     */
    private void recoverSurfaceForExplicitPlayback(int handle, PlayerInfo info, String action) {
        if (info == null || info.released || info.terminalErrorReported || info.useTextureView || info.videoView == null) {
            return;
        }
        info.surfaceRecoveryCount = 0;
        int generation = info.videoView.getGeneration();
        scheduleSurfaceRecovery(handle, info, generation);
    }

    /**
     * Returns true once the frame is handled or the entry is dead, and false while the frame
     * cannot count yet, so a later signal can try again. A TextureView player also needs a surface
     * and active playback. A dispatched frame resets retryCount, which gives the player a new
     * retry budget.
     */
    private boolean dispatchFirstFrameRendered(int handle, PlayerInfo info, String source) {
        if (info == null || info.released || info.terminalErrorReported) {
            return true;
        }
        if (info.firstFrameRendered) {
            return true;
        }
        if (!info.prepared || info.recoveringFromError) {
            return false;
        }
        if (info.useTextureView && (!info.surfaceReady || !info.playing)) {
            return false;
        }
        info.firstFrameRendered = true;
        if (info.videoView != null) {
            info.videoView.revealFirstFrame();
        }
        info.retryCount = 0;
        if (mFirstFrameCallback != null) {
            mFirstFrameCallback.onFirstFrame(handle);
        }
        return true;
    }

    /**
     * The timeout is posted before prepareAsync is called. On timeout, the retry runs at once
     * rather than after the growing delay used for errors. A throw while setting the source or
     * calling prepareAsync is terminal, with no retry.
     */
    private void prepareWithTimeout(int handle, PlayerInfo info) {
        if (info.released || info.terminalErrorReported) {
            return;
        }
        try {
            info.player.setDataSource(RustResolvedAsset.mediaDataSource(info.url));
            info.dataSourceSet = true;
            info.prepareTimeoutRunnable = () -> {
                if (!info.prepared && !info.released && !info.terminalErrorReported) {
                    if (info.retryCount < MAX_RETRY_COUNT) {
                        notifyRetrying(handle, -1, "Prepare timeout");
                        info.retryCount++;
                        retryPlayback(handle, info);
                    } else {
                        reportTerminalPlaybackError(handle, info, -1, "Prepare timeout", null);
                    }
                }
            };
            mMainHandler.postDelayed(info.prepareTimeoutRunnable, PREPARE_TIMEOUT_MS);
            info.player.prepareAsync();
            return;
        } catch (Exception e) {
            reportTerminalPlaybackError(handle, info, -1, "Failed to set data source", e);
            return;
        }
    }

    /**
     * Each cancel helper removes the stored runnable by reference and nulls the field, so a
     * repeated call does nothing.
     */
    private void cancelPrepareTimeout(PlayerInfo info) {
        if (info.prepareTimeoutRunnable != null) {
            mMainHandler.removeCallbacks(info.prepareTimeoutRunnable);
            info.prepareTimeoutRunnable = null;
        }
    }

    private void cancelSurfaceRecovery(PlayerInfo info) {
        if (info.surfaceRecoveryRunnable != null) {
            mMainHandler.removeCallbacks(info.surfaceRecoveryRunnable);
            info.surfaceRecoveryRunnable = null;
        }
    }

    private void cancelRetry(PlayerInfo info) {
        if (info.retryRunnable != null) {
            mMainHandler.removeCallbacks(info.retryRunnable);
            info.retryRunnable = null;
        }
    }

    /**
     * Moves itself onto the main thread and reports at most once per entry. It clears every
     * pending flag and timer and stops polling before calling the error callback.
     */
    private void reportTerminalPlaybackError(int handle, PlayerInfo info, int what, String message, Throwable error) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> reportTerminalPlaybackError(handle, info, what, message, error));
            return;
        }
        if (info == null || info.released || info.terminalErrorReported) {
            return;
        }
        info.terminalErrorReported = true;
        info.recoveringFromError = true;
        info.prepared = false;
        info.playing = false;
        resetTextureFirstFrame(info);
        info.pendingPlay = false;
        info.pendingResume = false;
        info.wasPlayingBeforePause = false;
        cancelSurfaceRecovery(info);
        cancelPrepareTimeout(info);
        cancelRetry(info);
        stopProgressUpdates(info);
        if (mErrorCallback != null) {
            mErrorCallback.onError(handle, what, message);
        }
    }

    /**
     * Locking on info makes release happen once, even if destroy and releaseAll race. The view is
     * detached and the player released outside the lock, the player on the release executor.
     */
    private void releasePlayerInfo(PlayerInfo info) {
        if (info == null) {
            return;
        }
        MediaPlayer player;
        VideoHostView videoView;
        synchronized (info) {
            if (info.released) {
                return;
            }
            info.released = true;
            info.pendingPlay = false;
            info.pendingResume = false;
            info.wasPlayingBeforePause = false;
            info.playing = false;
            cancelSurfaceRecovery(info);
            cancelPrepareTimeout(info);
            cancelRetry(info);
            stopProgressUpdates(info);
            player = info.player;
            videoView = info.videoView;
            info.player = null;
            info.videoView = null;
            info.url = null;
        }
        detachVideoView(videoView);
        if (player != null) {
            releasePlayerAsync(player);
        }
    }

    /**
     * Releases the host view, clears its click and touch listeners and removes it from its parent.
     * All of this runs on the main thread, directly or posted.
     */
    private void detachVideoView(View videoView) {
        if (videoView == null) {
            return;
        }
        Runnable detach = () -> {
            if (videoView instanceof VideoHostView) {
                ((VideoHostView) videoView).release();
            }
            videoView.setOnClickListener(null);
            videoView.setOnTouchListener(null);
            if (videoView.getParent() instanceof ViewGroup) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            detach.run();
        } else {
            mMainHandler.post(detach);
        }
    }

    /**
     * Callbacks and the surface are cleared before the player goes back to the pool, so it cannot
     * call into the released entry. Any throwable falls back to forceRelease.
     */
    private void releasePlayerAsync(MediaPlayer player) {
        PLAYER_RELEASE_EXECUTOR.execute(() -> {
            try {
                clearPlayerCallbacks(player);
                clearPlayerSurface(player);
                MediaPlayerPool.getInstance().release(player);
            } catch (Throwable e) {
                MediaPlayerPool.getInstance().forceRelease(player);
            }
        });
    }

    private void clearPlayerCallbacks(MediaPlayer player) {
        // All the listener clears share one try block, so a throw skips the clears after it.
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnSeekCompleteListener(null);
            player.setOnTimedTextListener(null);
        } catch (Throwable ignored) {
        }
    }

    private void clearPlayerSurface(MediaPlayer player) {
        // These use separate try blocks, so a failure in setDisplay does not skip setSurface.
        try {
            player.setDisplay(null);
        } catch (Throwable ignored) {
        }
        try {
            player.setSurface(null);
        } catch (Throwable ignored) {
        }
    }

    public String getPoolStats() {
        return MediaPlayerPool.getInstance().getStats().toString();
    }

    /**
     * Reading the field once into a local keeps the null check and the call on the same callback.
     */
    public void notifyRetrying(int handle, int errorCode, String message) {
        RetryCallback cb = mRetryCallback;
        if (cb != null) {
            cb.onRetry(handle, errorCode, message);
        }
    }

    /**
     * Called before the retry is scheduled. errorCode is MediaPlayer's what code for errors, or -1
     * for a prepare timeout.
     */
    public interface RetryCallback {
        void onRetry(int handle, int errorCode, String message);
    }

    public interface PreparedCallback {
        void onPrepared(int handle);
    }

    public interface CompleteCallback {
        void onComplete(int handle);
    }

    /**
     * errorCode is -1 for failures found in this class, or MediaPlayer's what code once its
     * retries are used up.
     */
    public interface ErrorCallback {
        void onError(int handle, int errorCode, String message);
    }

    /**
     * Both position and duration are in seconds.
     */
    public interface ProgressCallback {
        void onProgress(int handle, float position, float duration);
    }

    /**
     * Reported only for positive sizes, and only when the size changes.
     */
    public interface SizeCallback {
        void onSize(int handle, int width, int height);
    }

    public interface FirstFrameCallback {
        void onFirstFrame(int handle);
    }

    /**
     * Callbacks are plain fields read when each event fires, and null turns one off.
     */
    public void setPreparedCallback(PreparedCallback callback) {
        mPreparedCallback = callback;
    }

    public void setFirstFrameCallback(FirstFrameCallback callback) {
        mFirstFrameCallback = callback;
    }

    public void setCompleteCallback(CompleteCallback callback) {
        mCompleteCallback = callback;
    }

    public void setProgressCallback(ProgressCallback callback) {
        mProgressCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        mErrorCallback = callback;
    }

    public void setSizeCallback(SizeCallback callback) {
        mSizeCallback = callback;
    }

    public void setRetryCallback(RetryCallback callback) {
        mRetryCallback = callback;
    }
}
