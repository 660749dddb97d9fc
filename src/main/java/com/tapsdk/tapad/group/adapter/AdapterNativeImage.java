/*
 * Immutable value holding a native image's url, width and height, fixed at construction; the
 * getters return them unchanged and nothing validates them.
 */
package com.tapsdk.tapad.group.adapter;

public final class AdapterNativeImage {
    private final String url;
    private final int width;
    private final int height;

    public AdapterNativeImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
