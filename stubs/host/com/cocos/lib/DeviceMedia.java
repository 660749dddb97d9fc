/*
 * Part of the stand-in for the device (see GameHost): its media and display stack, which
 * Robolectric leaves out (it decodes and draws nothing). A MediaPlayer (Robolectric's
 * ShadowMediaPlayer) plays a stream for the length its MP4 header gives (the movie header box,
 * mvhd), read from the stream itself (a stream without one cannot be played), and keeps the device
 * busy while it plays. The display gives each shown TextureView its SurfaceTexture once, then a
 * new frame on every tick, as the hardware-accelerated compositor does.
 */
package com.cocos.lib;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

final class DeviceMedia {
    private static final Map<TextureView, SurfaceTexture> TEXTURES = new WeakHashMap<>();
    private static volatile ShadowMediaPlayer lastPlayed;

    private DeviceMedia() {
    }

    static void install() {
        lastPlayed = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int length = lengthMs(ReflectionHelpers.getField(source, "dataSource"));
            if (length < 0) {
                return null;
            }
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(length, 0);
            media.scheduleEventAtOffset(1, (player, shadow) -> lastPlayed = shadow);
            return media;
        });
    }

    /** The player that started playing last. */
    static ShadowMediaPlayer lastPlayed() {
        return lastPlayed;
    }

    /** Whether that player still plays (the device is busy until its stream ends). */
    static boolean playing() {
        return lastPlayed != null && lastPlayed.getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** The stream's length in ms from its mvhd box (version 0: timescale and duration after three words), or -1. */
    private static int lengthMs(String source) {
        try (InputStream in = source.contains("://") ? new URL(source).openStream() : new java.io.FileInputStream(source)) {
            byte[] mp4 = in.readAllBytes();
            for (int i = 4; i + 24 <= mp4.length; i++) {
                if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                    ByteBuffer box = ByteBuffer.wrap(mp4, i + 16, 8);
                    long timescale = box.getInt() & 0xFFFFFFFFL;
                    return timescale == 0 ? -1 : (int) ((box.getInt() & 0xFFFFFFFFL) * 1000 / timescale);
                }
            }
        } catch (Exception unreadable) {
            return -1;
        }
        return -1;
    }

    /** One display tick over the window's views. */
    static void compose(View view) {
        if (view instanceof TextureView && view.isShown()) {
            TextureView textureView = (TextureView) view;
            TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
            SurfaceTexture texture = TEXTURES.get(textureView);
            if (listener != null && texture == null) {
                texture = new SurfaceTexture(0);
                TEXTURES.put(textureView, texture);
                listener.onSurfaceTextureAvailable(texture, textureView.getWidth(), textureView.getHeight());
            } else if (listener != null) {
                listener.onSurfaceTextureUpdated(texture);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                compose(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
