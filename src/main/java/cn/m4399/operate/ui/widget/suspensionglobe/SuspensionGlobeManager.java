package cn.m4399.operate.ui.widget.suspensionglobe;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The floating globe shown over the game's activity while a player is logged in: a placeholder, a small
 * solid-colour square in the top left corner. Without an attached activity only the state is kept.
 */
public class SuspensionGlobeManager {
    private static final SuspensionGlobeManager instance = new SuspensionGlobeManager();
    private Activity activity;
    private View globe;
    private boolean showing;

    public static SuspensionGlobeManager getInstance() {
        return instance;
    }

    /** The game's activity the globe floats over; the start hands it on. */
    public void attach(Activity activity) {
        this.activity = activity;
        this.globe = null;
    }

    public void showGlobe() {
        showing = true;
        if (activity == null || globe != null) {
            return;
        }
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        globe = new View(activity);
        globe.setBackgroundColor(0xFF2F80ED);
        activity.addContentView(globe, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
    }

    public void hideGlobe() {
        showing = false;
        if (globe != null) {
            ((ViewGroup) globe.getParent()).removeView(globe);
            globe = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }
}
