package com.tapsdk.tapad.internal.runtime.plugin.stub;

/** Landscape ad surface over a translucent window, for interstitials drawn above the game. */
public class LandscapeTranslucentActivity extends BaseAdActivity {
    @Override
    public boolean isTranslucentWindow() {
        return true;
    }
}
