package com.taptap.sdk.components.androidx.kdrawable;

import android.graphics.drawable.StateListDrawable;

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker;
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError;

import m2.a_2;

@DrawableDslMarker
public interface KStateListDrawable {
    /**
     * Declared to throw NoGetterError, so callers should set the exit fade duration and not rely
     * on reading it back.
     */
    public long getExitFadeDuration() throws NoGetterError;

    public void setExitFadeDuration(long duration);

    public void addState(int[] states, a_2 block);

    public void enableState(a_2 block);

    public void disabledState(a_2 block);

    public void pressedState(a_2 block);

    public void unpressedState(a_2 block);

    public void checkedState(a_2 block);

    public void uncheckedState(a_2 block);

    public void selectedState(a_2 block);

    public void unselectedState(a_2 block);

    public void defaultState(a_2 block);

    /**
     * The StateListDrawable these calls configure.
     */
    public StateListDrawable getTarget();
}
