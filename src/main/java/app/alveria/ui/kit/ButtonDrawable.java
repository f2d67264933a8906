/*
 * Paints a bevelled button background that reacts to the enabled, pressed, focused and hovered
 * states. Each draw looks up the GuiSheet again through Factorio.get, so the same drawable
 * switches between sprite slices and directly painted shapes without being rebuilt. onBoundsChange
 * must run before drawing, because it fills in the geometry both modes share: the inset face
 * rectangle, the caret box and caret triangle, and the side gradient. outline() rewrites one
 * shared Path, which both draw modes use for the drop shadow and, in plain mode, for the fill and
 * the clip.
 */
package app.alveria.ui.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

/**
 * A button face. When {@link Factorio#get} provides a {@link GuiSheet} the face is drawn from its
 * NineSlice / ArrowSlices sprites; otherwise the bevel is painted directly on the Canvas.
 */
public class ButtonDrawable extends PlainDrawable {
    /**
     * Kept only so that draw can pass it to Factorio.get on every frame. This stores the
     * application context rather than the one passed to the constructor.
     */
    public final Context applicationContext;
    public final float density;
    /**
     * Mutable so that FButton.setTone can recolour an existing button. Both draw modes read it on
     * every draw.
     */
    public Tone tone;
    public final Arrow arrow;
    /**
     * paint fills the plain bevel and has its shader switched between null and sides. sprite
     * filters scaled bitmaps. glowPaint carries the shadow layer under the face.
     */
    public final Paint paint, sprite, glowPaint;
    /**
     * A single reused Path: every call to outline() overwrites it and returns this same instance.
     */
    public final Path outline;
    public final RectF face;
    /**
     * Rebuilt on every bounds change because its colour stops depend on the face width.
     */
    public LinearGradient sides;
    // Dropdown caret: the sheet's caret bitmap in sprite mode, a filled triangle otherwise.
    public boolean caret;
    public final RectF caretBox;
    public final Path caretPath;

    public ButtonDrawable(@NonNull Context context) {
        this(context, Tone.GREY, Arrow.NONE);
    }

    public ButtonDrawable(@NonNull Context context, @NonNull Tone tone, @NonNull Arrow arrow) {
        applicationContext = context.getApplicationContext();
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sprite = new Paint(Paint.FILTER_BITMAP_FLAG);
        glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline = new Path();
        face = new RectF();
        caretBox = new RectF();
        caretPath = new Path();
        this.tone = tone;
        this.arrow = arrow;
    }

    @Override public final boolean isStateful() {
        return true;
    }

    /** Shadow (glow) radius around the face, in dp. */
    private static final float OVERSHADOW = 3f;

    /**
     * Worked example at density 2 with bounds 0..120 × 0..48: the face is 6..114 × 6..42, the
     * caret box is x 70..102 and y 8..40, and d = 10/108 ≈ 0.093, so the side shading fades out
     * over the outer 9% of each end.
     */
    @Override public void onBoundsChange(@NonNull Rect bounds) {
        // Leave room for the shadow around the face
        float inset = 3 * density;
        // The 3dp inset equals OVERSHADOW, so the shadow blur drawn around the face fits inside
        // the drawable bounds.
        face.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        // Sprite-mode caret box: 16dp square, ending 6dp left of the face's right edge
        float cx = face.right - 22 * density, cy = face.centerY() - 8 * density;
        caretBox.set(cx, cy, face.right - 6 * density, face.centerY() + 8 * density);
        // Fallback caret: a downward triangle, 9dp wide and 5.5dp tall
        float s = 5.5f * density;
        // my sits s/3 above the centre line, so the triangle runs from centreY − s/3 to centreY +
        // 2s/3, with its point 14dp left of the face's right edge.
        float tx = face.right - 14 * density, my = face.centerY() - s / 3;
        caretPath.reset();
        caretPath.moveTo(tx - 9 * density / 2, my);
        caretPath.lineTo(tx + 9 * density / 2, my);
        caretPath.lineTo(tx, my + s);
        caretPath.close();
        // Darkening at both sides, fading out over 5dp
        float d = 5 * density / face.width();
        sides = new LinearGradient(face.left, 0, face.right, 0,
                new int[]{0x88000000, Color.TRANSPARENT, Color.TRANSPARENT, 0x88000000},
                new float[]{0, d, 1 - d, 1}, Shader.TileMode.CLAMP);
    }

    @Override public final boolean onStateChange(@NonNull int[] stateSet) {
        // Every state change repaints
        return true;
    }

    /**
     * The sheet is checked on each draw rather than cached, so whichever mode is active follows
     * whatever Factorio.get returns at that moment.
     */
    @Override public final void draw(@NonNull Canvas canvas) {
        GuiSheet sheet = Factorio.get(applicationContext);
        if (sheet != null) drawSprites(canvas, sheet);
        else drawPlain(canvas);
    }

    /** Face outline, pointed on the arrow side by {@code notch}. */
    public final Path outline(float notch) {
        // The notch is cut from the arrow side only. For example, with face x 6..114 and notch 12,
        // a RIGHT arrow has its flat top and bottom end at x 102 and its point at (114, centreY).
        // With Arrow.NONE the result is a plain rectangle.
        float left = face.left + (arrow == Arrow.LEFT ? notch : 0);
        float right = face.right - (arrow == Arrow.RIGHT ? notch : 0);
        // rewind clears the points but keeps the Path's allocated storage for reuse on the next
        // call.
        outline.rewind();
        outline.moveTo(left, face.top);
        outline.lineTo(right, face.top);
        if (arrow == Arrow.RIGHT) outline.lineTo(face.right, face.centerY());
        outline.lineTo(right, face.bottom);
        outline.lineTo(left, face.bottom);
        if (arrow == Arrow.LEFT) outline.lineTo(face.left, face.centerY());
        outline.close();
        return outline;
    }

    /** Sprite mode: the face is drawn from the sheet's button or arrow slices. */
    public void drawSprites(@NonNull Canvas canvas, @NonNull GuiSheet sheet) {
        // Sprite index: disabled=2, pressed=1, hovered=3, idle=0
        int i = !ArraysKt.contains(getState(), android.R.attr.state_enabled) ? 2
            : getPressed() ? 1 : getHovered() ? 3 : 0;
        // The notch is 3/8 of the face height. For a 36px-tall face that is 13.5px, the same value
        // used for the arrow slices below.
        Path outline = outline(face.height() * (3f / 8));
        // Shadow behind the face; glows in the tone's colour while hovered
        glowPaint.setColor(Color.BLACK);
        // The shadow colour is tone.glow only for index 3. Because index 3 is unreachable while
        // disabled or pressed, the glow never appears in those states. The black fill underneath
        // is then covered by the sprites.
        glowPaint.setShadowLayer(OVERSHADOW * density, 0, 0, i == 3 ? tone.glow : 0xCC000000);
        canvas.drawPath(outline, glowPaint);
        if (arrow == Arrow.NONE) {
            ((NineSlice) ((List) MapsKt.getValue(sheet.buttons, tone)).get(i))
                    .draw(canvas, face, 8 * density, sprite);
        } else {
            // Arrow buttons: a point on the arrow side, a flat end on the other, middle stretched
            ArrowSlices slices = (ArrowSlices) ((List) MapsKt.getValue(sheet.arrows, tone)).get(i);
            boolean left = arrow == Arrow.LEFT;
            Bitmap middle = slices.middle;
            // endWidth is 1/8 of the face height. For a 36px face, notch = 13.5 and endWidth =
            // 4.5, and the middle bitmap stretches over whatever width lies between them.
            float notch = face.height() * (3f / 8), endWidth = face.height() * 8 / 64;
            if (left) {
                slices.put(canvas, slices.pointLeft, face.left, face.top, face.left + notch, face.bottom, sprite);
                slices.put(canvas, middle, face.left + notch, face.top, face.right - endWidth, face.bottom, sprite);
                slices.end(canvas, slices.endRight, face.right - endWidth, face, endWidth, sprite);
            } else {
                slices.end(canvas, slices.endLeft, face.left, face, endWidth, sprite);
                slices.put(canvas, middle, face.left + endWidth, face.top, face.right - notch, face.bottom, sprite);
                slices.put(canvas, slices.pointRight, face.right - notch, face.top, face.right, face.bottom, sprite);
            }
        }
        // In sprite mode the caret is drawn only when the sheet supplies a caret bitmap. caretPath
        // is not used here, so there is no triangle fallback in this mode.
        if (caret && sheet.caret != null) canvas.drawBitmap(sheet.caret, null, caretBox, sprite);
    }

    /** Fallback mode: the bevel painted directly when no sprite sheet is available. */
    public void drawPlain(@NonNull Canvas canvas) {
        RectF bounds = this.face;
        float density = this.density;
        // Plain mode uses a fixed 12dp notch instead of the 3/8-of-height notch used in sprite
        // mode.
        Path outline = this.outline(12 * density);
        // This is narrower than getHovered(): here a pressed or disabled button does not count as
        // hovered, so it never gets the glow or the light hover face.
        boolean hovered = getHovered() && !getPressed()
                && ArraysKt.contains(getState(), android.R.attr.state_enabled);
        boolean grey = tone == Tone.GREY;
        // Grey buttons take the orange palette while pressed or hovered
        boolean greyActive = grey && (getPressed() || hovered);
        Tone paletteTone = greyActive ? Tone.ORANGE : tone;
        // The shadow colour uses the button's own tone.glow, not paletteTone, so a hovered grey
        // button takes the orange face but glows in grey's glow colour.
        glowPaint.setColor(paletteTone.face);
        glowPaint.setShadowLayer(OVERSHADOW * density, 0, 0,
                hovered ? tone.glow : 0xCC000000);
        canvas.drawPath(outline, glowPaint);
        paint.setShader(null); // reused between draws
        // Non-grey pressed faces darken each channel to 82%. For example, a red channel of 0xF1
        // (241) becomes 197.
        if (tone == Tone.GREY) paint.setColor(paletteTone.face);
        else
            paint.setColor(getPressed() ? Color.rgb(
                            (int) (Color.red(tone.face) * 0.82f),
                            (int) (Color.green(tone.face) * 0.82f),
                            (int) (Color.blue(tone.face) * 0.82f)) :
                    hovered ? tone.light : tone.face);
        canvas.drawPath(outline, paint);
        // Clipping to the outline keeps the side shading and both bands inside the pointed shape.
        // The finally block restores the canvas even if a draw call throws.
        int save = canvas.save();
        canvas.clipPath(outline);
        try {
            // Side darkening, then a light band at the top and a dark band at the bottom
            paint.setShader(sides);
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
            float band = 2 * density;
            // Pressed swaps the top band from light to dark, which makes the bevel look sunken.
            paint.setColor(getPressed() ? paletteTone.dark : paletteTone.light);
            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + band, paint);
            paint.setColor(0xCC000000);
            // The bottom band is 0.75 of the top band's height, which is 1.5dp.
            canvas.drawRect(bounds.left, bounds.bottom - band * 0.75f, bounds.right, bounds.bottom, paint);
        } finally {
            canvas.restoreToCount(save);
        }
        // This is drawn after the clip is restored, so the caret triangle is never trimmed by the
        // outline.
        if (caret) {
            paint.setColor(0xFF1E1E1E);
            canvas.drawPath(caretPath, paint);
        }
    }

    /**
     * Focus counts as hover, so a focused button also uses sprite index 3 and the glow.
     */
    public final boolean getHovered() {
        return ArraysKt.contains(getState(), android.R.attr.state_focused) || ArraysKt.contains(getState(), android.R.attr.state_hovered);
    }

    public final boolean getPressed() {
        return ArraysKt.contains(getState(), android.R.attr.state_pressed);
    }
}
