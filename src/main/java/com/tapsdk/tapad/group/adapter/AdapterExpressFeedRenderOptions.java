package com.tapsdk.tapad.group.adapter;

/** The size (px; -1 match parent, -2 wrap content) and audio policy an express feed renders with. */
public final class AdapterExpressFeedRenderOptions {
    public final int width;
    public final int height;
    public final boolean autoPlayAudio;

    public AdapterExpressFeedRenderOptions(int width, int height, boolean autoPlayAudio) {
        this.width = width;
        this.height = height;
        this.autoPlayAudio = autoPlayAudio;
    }
}
