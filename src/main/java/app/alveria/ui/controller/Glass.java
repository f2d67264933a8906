/*
 * Paints a rounded panel in two passes on the caller's canvas. The first pass draws the shadow,
 * clipped away from the panel's own area; the second draws the body after translating to the
 * panel's corner. The outline path and rectangle are reused fields rebuilt on every call, and the
 * two gradient shaders are cached between calls.
 */
package app.alveria.ui.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import app.alveria.ui.kit.Factorio;

/** Draws a rounded glass panel: a drop shadow outside it, a gradient fill and a gradient rim. */
public final class Glass {
    public final Paint fill;
    public final Paint rim;
    public final Paint shadow;
    /**
     * Scratch objects reused by every draw instead of being allocated per call.
     */
    public final Path path;
    public final RectF rect;
    public final Context context;
    // Height the shaders were built for; -1 until the first draw.
    public float shadersFor;
    // Corner radius the rim shader was built for.
    private float radiusFor;
    public LinearGradient fillShader;
    public LinearGradient rimShader;

    public Glass(Context context) {
        this.context = context;
        this.fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        rim.setStyle(Paint.Style.STROKE);
        this.rim = rim;
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(Color.BLACK);
        this.shadow = shadow;
        this.path = new Path();
        this.rect = new RectF();
        this.shadersFor = -1.0f;
    }

    public final void draw(Canvas canvas, RectF r, float radius) {
        path.reset();
        path.addRoundRect(r, radius, radius, Path.Direction.CW);
        // Restoring in finally keeps the clip out of the body pass and the caller's later drawing.
        int canvSaveCount = canvas.save();
        try {
            // The shadow is drawn only outside the panel's outline.
            canvas.clipOutPath(path);
            shadow.setShadowLayer(
                    Factorio.dp(context, 7.5f),
                    Factorio.dp(context, 2.0f),
                    Factorio.dp(context, 3.75f),
                    1493172224
            );
            canvas.drawPath(path, shadow);
        } finally {
            canvas.restoreToCount(canvSaveCount);
        }

        float height = r.height();
        // The gradients depend on the height and the rim's also on the radius, so they are rebuilt
        // only when either changes.
        if (shadersFor != height || radiusFor != radius) {
            shadersFor = height;
            radiusFor = radius;
            // grad is where the rim's fade bands end, capped at 0.5 so the colour stops stay in
            // order. Radius 10 over height 50 gives 0.32, while radius 20 over height 40 gives
            // 0.8, which is capped so the two middle stops meet at 0.5.
            float grad = (1.6f * radius) / height;
            if (grad > 0.5f) {
                grad = 0.5f;
            }
            fillShader = new LinearGradient(
                    0.0f, 0.0f,
                    0.0f, height,
                    -499763917,
                    -299226840,
                    Shader.TileMode.CLAMP
            );

            rimShader = new LinearGradient(
                    0.0f, 0.0f,
                    0.0f, height,
                    new int[]{0x45FFFFFF, 0x0, 0x0, 0x6E000000},
                    new float[]{0.0f, grad, 1.0f - grad, 1.0f},
                    Shader.TileMode.CLAMP
            );
        }

        float left = r.left;
        float top = r.top;

        canvSaveCount = canvas.save();
        // Both shaders span 0 to height in local coordinates, so the body is drawn relative to the
        // panel's top-left for the gradients to line up with it.
        canvas.translate(left, top);
        try {
            rect.set(0.0f, 0.0f, r.width(), height);
            fill.setShader(fillShader);
            canvas.drawRoundRect(rect, radius, radius, fill);

            float rimThickness = Factorio.dp(context, 0.8f);
            float halfThickness = rimThickness / 2.0f;
            // A stroke is centred on its outline, so insetting by half its width keeps the whole
            // rim inside the fill, and the corner radius shrinks by the same amount to follow the
            // curve.
            rect.inset(halfThickness, halfThickness);
            rim.setStrokeWidth(rimThickness);
            rim.setShader(rimShader);
            float rimRadius = radius - halfThickness;
            canvas.drawRoundRect(rect, rimRadius, rimRadius, rim);
        } finally {
            canvas.restoreToCount(canvSaveCount);
        }
    }
}
