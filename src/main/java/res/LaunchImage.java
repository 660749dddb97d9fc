package res;

import com.cocos.game.R;

/** The launch image that AppActivity shows over the game until setLaunchBgVisible(false). */
public final class LaunchImage {
    public static final int resId = R.drawable.launch_image;

    private LaunchImage() {
    }
}
