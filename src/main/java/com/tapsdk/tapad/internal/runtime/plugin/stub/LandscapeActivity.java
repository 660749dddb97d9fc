package com.tapsdk.tapad.internal.runtime.plugin.stub;

/** Fullscreen ad surface, landscape (declared with its orientation in the manifest). */
public class LandscapeActivity extends BaseAdActivity {
}
