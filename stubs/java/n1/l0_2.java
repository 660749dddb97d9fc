// Stand-in for the outside ad SDK's express (template) ad, used for banners and express feeds:
// render builds a plain panel with the ad's title and a "×" button. The panel reports the show
// when it is on screen, a click when tapped, and the "×" gives the dislike callback a choice.
package n1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import csjsdk.AdSlot;

/**
 * Express ad whose render builds a local title panel with a "×" button and reports success with
 * the slot's express size, or 0 for a slot that is not an n1.b_2. In this stub, render never calls
 * onRenderFail, and the dislike choice is always index 0.
 */
public final class l0_2 extends b0_2 {
    private b_2 interactionListener;
    private t_2.a_2 dislikeCallback;
    private LinearLayout view;

    l0_2(Context context, AdSlot slot) {
        super(context, slot);
    }

    public void setExpressInteractionListener(b_2 listener) {
        interactionListener = listener;
    }

    /**
     * The activity argument is not used here.
     */
    public void setDislikeCallback(Activity activity, t_2.a_2 callback) {
        dislikeCallback = callback;
    }

    public void render() {
        if (view != null || destroyed) {
            return;
        }
        view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(Color.rgb(46, 110, 180));
        TextView title = new TextView(context);
        title.setText(title());
        title.setTextColor(Color.WHITE);
        view.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(context);
        close.setText("×");
        close.setOnClickListener(v -> {
            if (dislikeCallback != null) {
                dislikeCallback.onShow();
                dislikeCallback.onSelected(0, "不感兴趣", false);
            }
        });
        view.addView(close);
        View rendered = view;
        rendered.setOnClickListener(v -> {
            if (interactionListener != null) {
                interactionListener.onAdClicked(v, 2);
            }
        });
        rendered.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean shown;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown && interactionListener != null) {
                    shown = true;
                    interactionListener.onAdShow(v, 2);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        if (interactionListener != null) {
            interactionListener.onRenderSuccess(rendered, slotWidthDp(), slotHeightDp());
        }
    }

    private float slotWidthDp() {
        return slot instanceof n1.b_2 ? ((n1.b_2) slot).expressWidthDp : 0f;
    }

    private float slotHeightDp() {
        return slot instanceof n1.b_2 ? ((n1.b_2) slot).expressHeightDp : 0f;
    }

    public View getExpressAdView() {
        return view;
    }

    @Override
    public void destroy() {
        super.destroy();
        view = null;
    }

    public interface b_2 {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
