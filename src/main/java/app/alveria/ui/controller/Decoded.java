/*
 * Carries what decodeAll produces to the main-thread install step in LoadAllTask; the deferred
 * sprites are present only in entries.
 */
package app.alveria.ui.controller;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Result of decoding sprites.json and its first-pass sprites.
 */
public final class Decoded {
    // The "toolbar" object from sprites.json, or null.
    public final JSONObject toolbar;
    // The "sprites" table from sprites.json.
    public final JSONObject entries;
    // First-pass sprites by name.
    public final HashMap<String, Sprite> sprites;

    public Decoded(JSONObject toolbar, JSONObject entries, HashMap<String, Sprite> sprites) {
        this.toolbar = toolbar;
        this.entries = entries;
        this.sprites = sprites;
    }
}
