/*
 * Base for animations drawn onto a Canvas: subclasses implement draw, may override getFps and
 * release, and can call cover to fit their own coordinate space to the view.
 */
package app.alveria.ui.stage;

import android.graphics.Canvas;

/** Something drawn frame by frame onto a canvas. */
public abstract class Drawing {

    /** -1 until set. */
    public long born = -1;

    /** Draws one frame. */
    public abstract void draw(Canvas canvas, int w, int h, double now);

    /** Frame rate to redraw at; 60 by default. */
    public int getFps() {
        return 60;
    }

    /** Frees what the drawing holds. Does nothing by default. */
    public void release() {}

    /** Scales and centers the canvas so that an interior of the given size covers all of it. */
    public static void cover(Canvas canvas, int w, int h, float interiorW, float interiorH) {
        // The larger ratio fills both sides and crops the other. For example, 200x100 over a
        // 100x100 interior gives scale 2 and shifts y by -50.
        float scale = Math.max((float) w / interiorW, (float) h / interiorH);
        canvas.translate(
                ((float) w - interiorW * scale) / 2,
                ((float) h - interiorH * scale) / 2
        );
        canvas.scale(scale, scale);
    }
}
