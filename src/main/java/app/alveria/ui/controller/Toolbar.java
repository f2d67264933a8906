/*
 * Lays out a centred row of square tool buttons and hit-tests touches against it. place writes
 * each slot's rectangle into the shared box, and hit reuses that box for each slot in turn, so box
 * always holds the last placed slot. The static lists are the fixed tool sets that callers pass in
 * as the shown row.
 */
package app.alveria.ui.controller;

import android.graphics.RectF;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/** The row of tool buttons drawn on the pad. */
public final class Toolbar {
    public final RectF box = new RectF();
    public final PadLayout layout;
    public final PadPainter painter;
    public final Function0<Boolean> editing;
    public final Tool[] held;
    public final boolean[] down;

    public static final List<Tool> NONE = CollectionsKt.emptyList();

    public final float getSize() {
        // The size is 8.5% of frame, so with frame 400 each button is 34 px square.
        return layout.getFrame() * 0.085f;
    }

    /** At the bottom in keys mode or while editing, otherwise at the top. */
    public final float getTop() {
        PadLayout layout = this.layout;
        return (layout.getKeysMode() || (Boolean) editing.invoke())
                ? layout.getHeight() - getSize() - layout.getFrame() * 0.025f
                : layout.getFrame() * 0.025f;
    }

    public static final List<Tool> EDITING = CollectionsKt.listOf(new Tool[] {
            Tool.ADD, Tool.REMOVE, Tool.SMALLER, Tool.BIGGER, Tool.OPACITY, Tool.RESET, Tool.DONE});

    public static final List<Tool> EDITING_KEYS = CollectionsKt.listOf(new Tool[] {
            Tool.ADD, Tool.REMOVE, Tool.SMALLER, Tool.BIGGER, Tool.OPACITY, Tool.OPTIONS, Tool.TOUCH, Tool.RESET, Tool.DONE});

    public static final List<Tool> HIDDEN = CollectionsKt.listOf(Tool.SHOW);

    public static final List<Tool> PAD_IN_HAND = CollectionsKt.listOf(Tool.KEYBOARD);

    public Toolbar(PadLayout layout, PadPainter painter, Function0<Boolean> editing) {
        this.layout = layout;
        this.painter = painter;
        this.editing = editing;
        this.held = new Tool[32];
        this.down = new boolean[Tool.values().length];
    }

    public final void place(int i, int n) {
        float s = getSize();
        // Centres n buttons horizontally. For example, width 1000, size 34 and n 7 give a row 238
        // wide that starts at 381, so slot 2 starts at 449.
        float x = i * s + (layout.getWidth() / 2f - n * s / 2f);
        float t = getTop();
        box.set(x, t, x + s, t + s);
    }

    public final Tool hit(List shown, float x, float y, float pad) {
        int n = shown.size();
        for (int i = 0; i < n; i++) {
            place(i, shown.size());
            float padValue = -pad;
            RectF box = this.box;
            // A negative inset grows the box by pad on every side; the first matching slot in list
            // order wins, and null means no button was hit.
            box.inset(padValue, padValue);
            if (box.contains(x, y)) return (Tool) shown.get(i);
        }
        return null;
    }

}
