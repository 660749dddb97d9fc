package com.tapsdk.tapad.group.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The container a media lays out a native ad in; adapters bind the provider's ad to it. */
public class DirichletAdNativeContainer extends FrameLayout {
    public DirichletAdNativeContainer(Context context) {
        super(context);
    }

    public DirichletAdNativeContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
