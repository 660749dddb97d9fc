package com.tapsdk.tapad.internal.runtime.plugin.stub;

/** Fullscreen ad surface, portrait (declared with its orientation in the manifest). */
public class PortraitActivity extends BaseAdActivity {
}
