package com.tapsdk.tapad.internal.runtime.plugin.stub;

/** Portrait ad surface over a translucent window, for interstitials drawn above the game. */
public class PortraitTranslucentActivity extends BaseAdActivity {
    @Override
    public boolean isTranslucentWindow() {
        return true;
    }
}
