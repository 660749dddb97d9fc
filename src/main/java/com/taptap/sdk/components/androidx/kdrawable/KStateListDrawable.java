/*
 * An interface for setting up a StateListDrawable through blocks marked with DrawableDslMarker.
 * Each named state method takes a no-argument block, addState takes an explicit state array
 * instead, and getTarget returns the StateListDrawable the calls apply to.
 */
package com.taptap.sdk.components.androidx.kdrawable;

import android.graphics.drawable.StateListDrawable;

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker;
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError;

import kotlin.jvm.functions.Function0;

@DrawableDslMarker
public interface KStateListDrawable {
    /**
     * Reading is declared to throw NoGetterError, so callers should set the exit fade duration and
     * not read it back.
     */
    public long getExitFadeDuration() throws NoGetterError;

    public void setExitFadeDuration(long duration);

    public void addState(int[] states, Function0<?> block);

    public void enableState(Function0<?> block);

    public void disabledState(Function0<?> block);

    public void pressedState(Function0<?> block);

    public void unpressedState(Function0<?> block);

    public void checkedState(Function0<?> block);

    public void uncheckedState(Function0<?> block);

    public void selectedState(Function0<?> block);

    public void unselectedState(Function0<?> block);

    public void defaultState(Function0<?> block);

    public StateListDrawable getTarget();
}
