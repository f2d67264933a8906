/*
 * Stand-in for the bundled X server's mapping from the display view to the X screen, reached as
 * MainActivity.mInputHandler.mRenderData (PointerGestures). Written only from the calls in this
 * tree: the X screen is the view drawn at the "displayScale" percent the app stores in the X
 * server's preferences, so 200 makes it half the view's size.
 */
package com.termux.x11.input;

public final class RenderData {
    /** X screen pixels per view pixel; MainActivity sets it from "displayScale". */
    public float scale = 1f;

    /** Maps a point in view coordinates to X screen coordinates, into out[0] and out[1]. */
    public void mapScreenPoint(float x, float y, float[] out) {
        out[0] = x * scale;
        out[1] = y * scale;
    }
}
