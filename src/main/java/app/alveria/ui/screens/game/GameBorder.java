/*
 * Looks up the activity's frame layout and game view, then creates a translucent backdrop and
 * inserts its view, hidden, as the frame's first child so all existing children draw over it.
 */
package app.alveria.ui.screens.game;

import android.widget.FrameLayout;
import android.widget.ImageView;

import app.alveria.ui.kit.Backdrop;
import app.alveria.ui.kit.Factorio;

import com.termux.x11.LorieView;
import com.termux.x11.MainActivity;
import com.termux.x11.R;

/**
 * Installs a hidden full-screen backdrop beneath everything else in the activity's frame.
 */
public final class GameBorder {

    public final MainActivity activity;
    public final LorieView game;

    public final Backdrop backdrop;

    public GameBorder(MainActivity activity) {
        this.activity = activity;
        FrameLayout root = (FrameLayout) activity.findViewById(R.id.frame);
        game = activity.getLorieView();

        /* Added hidden, at the bottom of the frame. */
        backdrop = new Backdrop(activity, 0x80000000, true);
        // The backdrop's view must be an ImageView, or this cast throws ClassCastException.
        ImageView slot = (ImageView) backdrop.view;
        Factorio.setShown(slot, false);
        root.addView(slot, 0, new FrameLayout.LayoutParams(-1, -1));
    }
}
