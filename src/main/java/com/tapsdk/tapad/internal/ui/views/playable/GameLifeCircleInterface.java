package com.tapsdk.tapad.internal.ui.views.playable;

/** The lifecycle a playable (MRAID) game reports through its JS bridge. */
public interface GameLifeCircleInterface {
    void onGameReady();

    void onGameInstalled();

    void onRenderFailed();

    void onGameEnd();
}
