package app.alveria.ui.kit;

import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the view by the display cutout's safe insets, or by nothing without a cutout, and passes
 * the insets on unchanged.
 */
public final class CutoutPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.getClass();
        insets.getClass();
        DisplayCutout cutout = insets.getDisplayCutout();
        int left = 0, top = 0, right = 0, bottom = 0;
        if (cutout != null) {
            left = cutout.getSafeInsetLeft();
            top = cutout.getSafeInsetTop();
            right = cutout.getSafeInsetRight();
            bottom = cutout.getSafeInsetBottom();
        }
        // Replaces any existing padding, resetting it to zero when there is no cutout.
        view.setPadding(left, top, right, bottom);
        // Returned unconsumed, so child views still receive the same insets.
        return insets;
    }
}
