/*
 * A marked block interface for configuring a GradientDrawable. Colors, orientation and gradient
 * type are read and written as properties, gradientCenter takes a one-argument block and returns a
 * KGradientCenter, and getTarget exposes the drawable being configured.
 */
package com.taptap.sdk.components.androidx.kdrawable.gradient;

import android.graphics.drawable.GradientDrawable;

import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable;
import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker;

import kotlin.jvm.functions.Function1;

@DrawableDslMarker
public interface KGradient {
    public int[] getColors();

    public void setColors(int[] colors);

    public KGradientDrawable.Orientation getOrientation();

    public void setOrientation(KGradientDrawable.Orientation orientation);

    public KGradientDrawable.Type getGradientType();

    public void setGradientType(KGradientDrawable.Type type);

    public KGradientCenter gradientCenter(Function1<?, ?> block);

    public GradientDrawable getTarget();
}
