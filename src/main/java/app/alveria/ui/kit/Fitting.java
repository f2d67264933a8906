/*
 * Stacks its children top to bottom at full width, and gives any child that would pass the bottom
 * edge an empty layout. onMeasure measures each child at the exact width with no height limit and
 * sums their heights plus gaps, clamped by resolveSize. onLayout then places the children by
 * running y, comparing against the final height.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A vertical stack; a child that does not fit in the height is laid out empty. */
public final class Fitting extends ViewGroup {
    public final int gapPx;

    public Fitting(Context context) {
        super(context);
        gapPx = Factorio.dpi(context, 0);
    }

    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        }
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) height += getChildAt(i).getMeasuredHeight();
        // For example, children of 40, 50 and 60px under an AT_MOST 120 spec sum to 150 and
        // resolve to 120.
        setMeasuredDimension(width, resolveSize(height + (Math.max(0, getChildCount() - 1) * gapPx), heightSpec));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With heights 40, 50 and 60 in 120px, the first two land at 0..40 and 40..90, and the
            // third (90..150) is collapsed. Because y keeps growing after a skip, every later
            // child is collapsed too.
            if (y + child.getMeasuredHeight() <= getHeight()) {
                child.layout(0, y, getWidth(), y + child.getMeasuredHeight());
            } else child.layout(0, 0, 0, 0);
            y += child.getMeasuredHeight() + gapPx;
        }
    }
}
