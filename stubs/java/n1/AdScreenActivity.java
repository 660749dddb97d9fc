// Stand-in for the outside ad SDK's own fullscreen ad screen (reward and fullscreen video): a
// plain screen with the ad's title and four buttons. Its first resume reports the show; "看完视频"
// reports the video complete (and the reward of a reward ad), "了解详情" a click, "跳过" a skip,
// "关闭" (or back) the close.
package n1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import csjsdk.FullScreenVideoAd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdScreenActivity extends Activity {
    private static final Map<Integer, Screen> PENDING = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private FullScreenVideoAd.FullScreenVideoAdInteractionListener events;
    private Runnable reward;
    private boolean shown;
    private boolean videoDone;
    private boolean closed;

    static void open(Activity from, String title, String rewardText,
                     FullScreenVideoAd.FullScreenVideoAdInteractionListener listener, Runnable reward) {
        int id = IDS.incrementAndGet();
        PENDING.put(id, new Screen(listener, reward));
        from.startActivity(new Intent(from, AdScreenActivity.class)
                .putExtra("ad", id).putExtra("title", title).putExtra("reward", rewardText));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Screen screen = PENDING.remove(getIntent().getIntExtra("ad", 0));
        if (screen == null) {
            finish();
            return;
        }
        events = screen.listener;
        reward = screen.reward;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(32, 32, 40));
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        layout.addView(title);
        TextView rewardLabel = new TextView(this);
        rewardLabel.setText(getIntent().getStringExtra("reward"));
        rewardLabel.setTextColor(Color.rgb(255, 214, 90));
        layout.addView(rewardLabel);
        Button finishVideo = button(layout, "看完视频");
        Button skip = button(layout, "跳过");
        finishVideo.setOnClickListener(v -> {
            if (!videoDone) {
                videoDone = true;
                finishVideo.setEnabled(false);
                skip.setEnabled(false);
                events.onVideoComplete();
                if (reward != null) {
                    reward.run();
                }
            }
        });
        skip.setOnClickListener(v -> {
            if (!videoDone) {
                videoDone = true;
                finishVideo.setEnabled(false);
                skip.setEnabled(false);
                events.onSkippedVideo();
            }
        });
        button(layout, "了解详情").setOnClickListener(v -> events.onAdVideoBarClick());
        button(layout, "关闭").setOnClickListener(v -> close());
        setContentView(layout);
    }

    private Button button(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (events != null && !shown) {
            shown = true;
            events.onAdShow();
        }
    }

    /** An ad shown without a listener still works its screen. */
    private static final class Screen {
        final FullScreenVideoAd.FullScreenVideoAdInteractionListener listener;
        final Runnable reward;

        Screen(FullScreenVideoAd.FullScreenVideoAdInteractionListener listener, Runnable reward) {
            this.listener = listener != null ? listener : new FullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                }

                @Override
                public void onAdVideoBarClick() {
                }

                @Override
                public void onAdClose() {
                }

                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onSkippedVideo() {
                }
            };
            this.reward = reward;
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        if (events != null && !closed) {
            closed = true;
            events.onAdClose();
        }
        finish();
    }
}
