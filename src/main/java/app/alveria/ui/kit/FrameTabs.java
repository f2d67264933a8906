/*
 * A tab strip that lays tabs end to end along one axis and paints a frame behind the selected one.
 * Each label is measured once, at construction, into widths. start() turns an index into the tab's
 * leading edge, and onDraw, onMeasure's sizing and onTouchEvent's hit test all rely on that
 * geometry. A release over a different tab updates selected, redraws and then calls onSelect with
 * the index. selected starts at 0, so the first tab shows as selected until setSelected changes
 * it.
 */
package app.alveria.ui.kit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import dev.alveria.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * A row (or column) of tabs drawn by hand. The selected tab gets the frame's
 * sprite from the GUI sheet behind it, or a plain fill when the sheet isn't
 * available, and its label is drawn in white.
 */
public final class FrameTabs extends View {

    public final Function1<Integer, Unit> onSelect;
    public final List<String> labels;
    public final boolean vertical;
    public final Frame frame;

    /**
     * tab is a tab's fixed span in vertical strips and the strip's height in horizontal ones, pad
     * insets each label, and overlap adds extra cross-axis space.
     */
    public final float tab, pad, overlap;
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each entry is the label's text width plus pad on both sides, fixed at construction, so later
     * changes to the text paint don't resize the tabs.
     */
    public final ArrayList<Float> widths;

    // Kept so onDraw doesn't have to look them up every frame
    public final Context appContext;
    public final float corner;

    // Reused by onDraw instead of allocated every frame
    public final Paint paint, sprite;
    public final RectF face;

    public int selected;

    public FrameTabs(
            Context c,
            List<String> labels,
            Frame frame,
            boolean vertical,
            Function1<Integer, Unit> onSelect
    ) {
        super(c);
        this.labels = labels;
        this.frame = frame;
        this.vertical = vertical;
        this.onSelect = onSelect;

        // For example, a density of 2 gives tab 92px, pad 32px and overlap 16px.
        float f = getResources().getDisplayMetrics().density;
        tab = 46f * f; pad = 16f * f; overlap = 8f * f;

        text.setTypeface(getContext().getResources().getFont(R.font.titillium_web_semibold));
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, getResources().getDisplayMetrics()));
        widths = new ArrayList<>(labels.size());
        for (String s : labels) widths.add(text.measureText(s) + 2 * pad);

        appContext = c.getApplicationContext();
        corner = Factorio.dp(c, 8f);
        sprite = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint = new Paint();
        face = new RectF();

        setTranslationZ(1);
        setOutlineProvider(null);
    }

    public final int getSelected() { return selected; }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        // a..b is the selected tab's span along the strip axis.
        float a = start(selected), b = a + (vertical ? tab : widths.get(selected));

        // Twice as deep as the view, so the far edge of the face falls outside it
        if (vertical) face.set(0, a, getWidth()*2f, b);
        else          face.set(a, 0, b, getHeight()*2f);

        // Restoring in finally undoes the clip even if sprite drawing throws, so the labels below
        // are never clipped.
        int n = canvas.save();
        try {
            // Clip to the selected tab so its frame can't bleed into its neighbours.
            if (vertical) canvas.clipRect(0, a, canvas.getWidth(), b);
            else          canvas.clipRect(a, 0, b, canvas.getHeight());

            GuiSheet sheet = Factorio.get(appContext);
            if (sheet != null)
                frame.sprites.invoke(sheet).draw(canvas, face, corner, sprite);
            else {
                paint.setColor(frame.fill);
                canvas.drawRect(face, paint);
            }
        } finally { canvas.restoreToCount(n); }

        // mid is the glyph box's centre relative to the baseline, and subtracting it centres each
        // label on a target y.
        float mid = (text.ascent() + text.descent()) / 2f;
        int i = 0;
        for (String s : labels) {
            text.setColor(i == selected ? 0xFFFFFFFF : 0xFFC9C0B4);
            if (vertical) canvas.drawText(s, pad, start(i) + tab/2f - mid, text);
            else          canvas.drawText(s, start(i) + pad, (getHeight() - overlap)/2f - mid + overlap/4f, text);
            i++;
        }
    }

    @Override
    public final void onMeasure(int w, int h) {
        // Vertical strips are as wide as the widest label plus overlap, and horizontal strips are
        // as long as all widths summed.
        float long_ = vertical ? widths.stream().max(Float::compareTo).get() + overlap
                               : widths.stream().reduce(Float::sum).orElse(0f);
        int wpx = (int) long_;
        float short_ = vertical ? tab*labels.size() : tab + overlap;
        int hpx = (int) short_;
        // resolveSize lets the parent's spec limit or override the wanted size.
        setMeasuredDimension(
            resolveSize(wpx, w), resolveSize(hpx, h)
        );
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(@NonNull MotionEvent ev) {

        // Every event is consumed so the ACTION_UP still reaches this view, and selection only
        // reacts to the release.
        if (ev.getActionMasked() != MotionEvent.ACTION_UP) return true;

        float at = vertical ? ev.getY() : ev.getX();

        // Last tab that starts at or before the touch
        Integer i = null;
        // Starts only increase, so the last match is the only tab that can contain the touch.
        for (int n = 0; n < labels.size(); n++) if (start(n) <= at) i = n;

        float max = i == null ? 0f : start(i) + (vertical ? tab : widths.get(i));

        // at < max rejects touches past the end of the last tab, and tapping the selected tab
        // again does nothing.
        if (i != null && at < max && i != selected) {
            setSelected(i);
            onSelect.invoke(i);
        }
        return true;

    }

    /**
     * It doesn't call onSelect, so setting the tab from code sends no callback.
     */
    public final void setSelected(int idx) {
        selected = idx;
        invalidate();
    }

    public final float start(int i) {
        // Horizontally this sums the widths before i, so widths [164, 120, 140] give start(2) =
        // 284; vertically it is tab * i.
        float f = vertical ? tab * i : CollectionsKt.sumOfFloat(CollectionsKt.take(widths, i));
        return f;
    }
}
