/*
 * A FrameLayout whose width is capped at 660dp, converted to pixels once at construction.
 */
package app.alveria.ui.kit;

import android.widget.FrameLayout;

import app.alveria.LauncherActivity;

/**
 * A FrameLayout whose width is capped at 660dp.
 */
public final class MaxWidth extends FrameLayout {

    public final int maxPx;

    public MaxWidth(LauncherActivity a) {
        super(a);
        maxPx = Factorio.dpi(a, 660);
    }

    /** Caps the width spec at maxPx; the height spec is passed through. */
    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        // Any larger spec, whatever its mode, becomes EXACTLY maxPx, so the layout is then exactly
        // that wide.
        if (MeasureSpec.getSize(widthSpec) > maxPx)
            widthSpec = MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.EXACTLY);

        super.onMeasure(widthSpec, heightSpec);
    }
}
