// Stand-in for the outside ad SDK's splash ad: showSplashView puts a plain panel with the ad's
// title and a "跳过" button into the container. The panel reports the show when it is on screen
// and a click when tapped; "跳过" removes it and reports the close.
package n1;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import csjsdk.AdSlot;

public final class e_2 extends b0_2 {
    /** onSplashAdClose's type for a close by the skip button. */
    private static final int CLOSE_SKIP = 1;
    private a_2 listener;

    e_2(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setSplashAdListener(a_2 listener) {
        this.listener = listener;
    }

    public void showSplashView(ViewGroup container) {
        if (destroyed || container == null) {
            return;
        }
        FrameLayout panel = new FrameLayout(container.getContext());
        panel.setBackgroundColor(Color.rgb(46, 110, 180));
        TextView title = new TextView(container.getContext());
        title.setText(title());
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        panel.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button skip = new Button(container.getContext());
        skip.setText("跳过");
        panel.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        panel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSplashAdClick(this);
            }
        });
        skip.setOnClickListener(v -> {
            container.removeView(panel);
            if (listener != null) {
                listener.onSplashAdClose(this, CLOSE_SKIP);
            }
        });
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean shown;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown && listener != null) {
                    shown = true;
                    listener.onSplashAdShow(e_2.this);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        container.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public interface a_2 {
        void onSplashAdShow(e_2 ad);

        void onSplashAdClick(e_2 ad);

        void onSplashAdClose(e_2 ad, int closeType);
    }
}
