/*
 * Wraps a name-to-Sprite map, the toolbar JSON and a loader callback that every lookup shares.
 */
package app.alveria.ui.controller;

import java.util.HashMap;

import org.json.JSONObject;

/** The loaded sprites by name; a missing one is handed to the loader. */
public final class SpriteSet {
    public final HashMap sprites;
    public final JSONObject toolbar;
    public final ControlSprites$$ExternalSyntheticLambda5 load;
    public SpriteSet(HashMap sprites, JSONObject toolbar, ControlSprites$$ExternalSyntheticLambda5 load) {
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
}
