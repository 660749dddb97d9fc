package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.ArrayDeque;

/** Keeps a few idle MediaPlayers so a video can start without creating one. */
public final class MediaPlayerPool {
    private static final int MAX_IDLE = 2;
    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    private final ArrayDeque<MediaPlayer> idle = new ArrayDeque<>();
    private int created;
    private int reused;

    private MediaPlayerPool() {
    }

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /** Fills the pool up to count idle players (at most MAX_IDLE). */
    public synchronized void warmUp(int count) {
        while (idle.size() < Math.min(count, MAX_IDLE)) {
            idle.add(new MediaPlayer());
            created++;
        }
    }

    /** An idle player, or null when the pool is empty. */
    public synchronized MediaPlayer acquire() {
        MediaPlayer player = idle.poll();
        if (player != null) {
            reused++;
        }
        return player;
    }

    /** Resets the player and keeps it when there is room, else releases it. */
    public void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        player.reset();
        synchronized (this) {
            if (idle.size() < MAX_IDLE) {
                idle.add(player);
                return;
            }
        }
        player.release();
    }

    public void forceRelease(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    public synchronized String getStats() {
        return "idle=" + idle.size() + " created=" + created + " reused=" + reused;
    }
}
