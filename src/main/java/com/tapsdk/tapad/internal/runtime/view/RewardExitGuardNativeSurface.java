package com.tapsdk.tapad.internal.runtime.view;

/**
 * Marks the native view that draws the reward exit guard, so the core's surface code can tell it
 * from the views it builds itself.
 */
public interface RewardExitGuardNativeSurface {
}
