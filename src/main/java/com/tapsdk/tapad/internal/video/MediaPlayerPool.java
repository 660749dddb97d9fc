package com.tapsdk.tapad.internal.video;

import android.media.MediaPlayer;

import java.util.ArrayDeque;

/**
 * A few idle, reset MediaPlayers kept ready, since creating one is slow on many devices. A player
 * handed back is reset and kept while there is room, else released.
 */
public final class MediaPlayerPool {
    private static final int MAX_IDLE = 2;
    private static final MediaPlayerPool INSTANCE = new MediaPlayerPool();

    private final ArrayDeque<MediaPlayer> idle = new ArrayDeque<>();
    private int created;
    private int reused;
    private int released;

    private MediaPlayerPool() {
    }

    public static MediaPlayerPool getInstance() {
        return INSTANCE;
    }

    /** Fills the pool up to count (at most MAX_IDLE) players. */
    public void warmUp(int count) {
        int wanted = Math.min(count, MAX_IDLE);
        while (true) {
            synchronized (this) {
                if (idle.size() >= wanted) {
                    return;
                }
            }
            MediaPlayer player;
            try {
                player = new MediaPlayer();
            } catch (RuntimeException e) {
                return;
            }
            synchronized (this) {
                created++;
                idle.push(player);
            }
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

    public void release(MediaPlayer player) {
        if (player == null) {
            return;
        }
        player.reset();
        synchronized (this) {
            if (idle.size() < MAX_IDLE && !idle.contains(player)) {
                idle.push(player);
                return;
            }
        }
        forceRelease(player);
    }

    public void forceRelease(MediaPlayer player) {
        if (player == null) {
            return;
        }
        synchronized (this) {
            idle.remove(player);
            released++;
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    public synchronized String getStats() {
        return "idle=" + idle.size() + " created=" + created + " reused=" + reused + " released=" + released;
    }
}
