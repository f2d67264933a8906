/*
 * Wraps a name-to-Sprite map, the toolbar JSON and a loader callback that every lookup shares.
 */
package app.alveria.ui.controller;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/** The loaded sprites by name; a missing one is handed to the loader. */
public final class SpriteSet {
    public final HashMap sprites;
    public final JSONObject toolbar;
    public final Function1<String, Unit> load;
    public SpriteSet(HashMap sprites, JSONObject toolbar, Function1<String, Unit> load) {
        this.sprites = sprites;
        this.toolbar = toolbar;
        this.load = load;
    }

    /**
     * A hit returns the stored Sprite; a miss calls load with ref and still returns null, so this
     * call never yields a freshly loaded sprite.
     */
    public final Sprite getOrLoad(String ref) {
        java.util.HashMap s = this.sprites;
        Sprite hit = (Sprite) s.get(ref);
        if (hit == null) load.invoke(ref);
        return hit;
    }

    /** Frees the bitmaps of every sprite in the set; the set must not be drawn afterwards. */
    public final void recycle() {
        for (Object sprite : sprites.values()) ((Sprite) sprite).bitmap.recycle();
    }
}
