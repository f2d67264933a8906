/*
 * Immutable holder that groups a bitmap with its frame width and height, a centre point, sizing
 * values, press and release int arrays, a held value, a frame rate, a base string and extra JSON
 * settings. The constructor sets every field and none can change afterwards.
 */
package app.alveria.ui.controller;

import android.graphics.Bitmap;

import org.json.JSONObject;

public final class Sprite {
    public final Bitmap bitmap;
    public final int frameW;
    public final int frameH;
    public final float cx;
    public final float cy;
    public final float controlH;
    public final float ratio;
    public final int[] press;
    public final int[] release;
    public final int held;
    public final int fps;
    public final String base;
    public final JSONObject extra;

    public Sprite(Bitmap bitmap, int frameW, int frameH, float cx, float cy, float controlH, float ratio, int[] press, int[] release, int held, int fps, String base, JSONObject extra) {
        this.bitmap = bitmap;
        this.frameW = frameW;
        this.frameH = frameH;
        this.cx = cx;
        this.cy = cy;
        this.controlH = controlH;
        this.ratio = ratio;
        this.press = press;
        this.release = release;
        this.held = held;
        this.fps = fps;
        this.base = base;
        this.extra = extra;
    }
}
