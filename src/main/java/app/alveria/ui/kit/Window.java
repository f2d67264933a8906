/*
 * Clamps the width this frame layout is offered by swapping any larger width for an exact spec at
 * the cap, then measures normally.
 */
package app.alveria.ui.kit;

import android.view.View;
import android.widget.FrameLayout;

import app.alveria.LauncherActivity;

/** Caps its width at 660dp; narrower screens keep the width they offer. */
public final class Window extends FrameLayout {
    public final int maxPx;

    public Window(LauncherActivity activity) {
        super(activity);
        maxPx = Factorio.dpi(activity, 660);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        // An offer of 1000px against a 700px cap becomes EXACTLY 700; smaller offers keep their
        // original mode and size.
        if (width > maxPx) widthSpec = View.MeasureSpec.makeMeasureSpec(maxPx, View.MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }
}
