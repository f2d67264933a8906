/*
 * Paints a Frame either as the GUI sheet's sprite stretched over the whole bounds or, when the
 * sheet lookup returns null, as a drawn border, fill and top shade. onBoundsChange fills whole and
 * inner and builds the gradient, and draw only reads them, so nothing is correct until bounds have
 * been set. inner is the bounds inset by border on every side.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

/**
 * Draws a {@link Frame}'s sprite from the GUI sheet over its bounds, or, when
 * the sheet isn't available, a plain border and fill with a shade along the top.
 */
public final class FramedDrawable extends PlainDrawable {

    public final float corner, border;

    // Kept so draw() doesn't have to look them up every frame
    public final Context appContext;
    public final Frame frame;
    public final float depth;

    // Reused by draw() instead of allocated every frame
    public final Paint paint, sprite;
    public final RectF whole, inner;

    /**
     * It is only built for frames other than PANEL and stays null for PANEL, whose draw path
     * returns before using it.
     */
    public LinearGradient shade;

    public FramedDrawable(Context c, Frame frame) {
        this.frame = frame;
        appContext = c.getApplicationContext();
        corner = Factorio.dp(c, 8); border = Factorio.dp(c, 4);
        depth = Factorio.dp(c, 6);
        sprite = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        whole = new RectF(); inner = new RectF();
    }

    @Override public final void draw(@NonNull Canvas canvas) {
        GuiSheet sheet = Factorio.get(appContext);
        if (sheet != null) {
            frame.sprites.invoke(sheet).draw(canvas, whole, corner, sprite);
            return;
        }
        // This clears a gradient left over from an earlier draw so the border and fill are solid.
        paint.setShader(null);
        // Without the sprite sheet, draw a plain border and fill instead.
        paint.setColor(0xFF2E2623);
        // The border colour covers the whole bounds and the fill then covers inner, leaving a
        // border-wide ring.
        canvas.drawRect(getBounds(), paint);
        paint.setColor(frame.fill);
        canvas.drawRect(inner, paint);
        // PANEL gets a faint band a third of depth tall instead of the dark gradient.
        if (frame == Frame.PANEL) {
            paint.setColor(0x12FFFFFF);
            canvas.drawRect(
                inner.left, inner.top, inner.right, inner.top + depth / 3, paint
            );
            return;
        }
        paint.setShader(shade);
        canvas.drawRect(
            inner.left, inner.top, inner.right, inner.top + depth, paint
        );

    }

    @Override public final void onBoundsChange(@NonNull Rect b) {
        whole.set(b);

        inner.set(b.left + border, b.top + border, b.right - border, b.bottom - border);
        // The gradient uses absolute coordinates from inner.top, so it must be rebuilt on every
        // bounds change.
        if (frame != Frame.PANEL) shade = new LinearGradient(
            0, inner.top, 0, inner.top + depth, 0x99000000, 0x00000000, Shader.TileMode.CLAMP
        );
    }
}
