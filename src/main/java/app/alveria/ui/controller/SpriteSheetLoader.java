package app.alveria.ui.controller;

import android.content.Context;
import android.util.Log;

import app.alveria.core.system.UtilKt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.io.TextStreamsKt;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

import org.json.JSONObject;

/** Reads controls/sprites.json off the UI thread, decodes every sprite not in {@link
 *  ControlSprites#LATER} at {@link #scale}, and installs the result on the main thread if
 *  {@link #generation} is still current. Bitmaps of a stale load are recycled. Sprites from
 *  {@link ControlSprites#LATER} are decoded one by one when the sprite set asks for them. */
public final class SpriteSheetLoader implements Runnable {
    private final Context context;
    private final float scale;
    /**
     * Fixed at creation; compared with ControlSprites.generation to tell whether a newer load has
     * started.
     */
    private final int generation;

    public SpriteSheetLoader(Context context, float scale, int generation) {
        this.context = context;
        this.scale = scale;
        this.generation = generation;
    }

    @Override
    public void run() {
        Triple<JSONObject, JSONObject, HashMap<String, Sprite>> result;
        try {
            JSONObject sheet;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("controls/sprites.json"), Charsets.UTF_8), 8192)) {
                sheet = new JSONObject(TextStreamsKt.readText(reader));
            }
            JSONObject sprites = sheet.getJSONObject("sprites");
            HashMap<String, Sprite> decoded = new HashMap<>();
            Iterator<String> keys = sprites.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // LATER sprites are left to request and decodeLater.
                if (!ControlSprites.LATER.contains(key)) {
                    decoded.put(key, ControlSprites.decode(context, sprites.getJSONObject(key), scale));
                }
            }
            result = new Triple<>(sheet, sprites, decoded);
        } catch (Throwable failure) {
            Log.w("AlveRia", "controls: sprites not loaded", failure);
            result = null;
        }
        final Triple<JSONObject, JSONObject, HashMap<String, Sprite>> done = result;
        UtilKt.getMainHandler().post(() -> install(done));
    }

    /** Main thread: swap in the new set, or recycle its bitmaps if a newer load has started. */
    private void install(Triple<JSONObject, JSONObject, HashMap<String, Sprite>> done) {
        if (generation == ControlSprites.generation && done != null) {
            SpriteSet previous = ControlSprites.loaded;
            if (previous != null) {
                // release the old set's bitmaps a second later
                UtilKt.getMainHandler().postDelayed(() -> {
                    for (Object sprite : previous.sprites.values()) {
                        ((Sprite) sprite).bitmap.recycle();
                    }
                }, 1000L);
            }
            ControlSprites.entries = done.getSecond();
            // Cleared so LATER sprites can be asked for again against the new set.
            ControlSprites.loading.clear();
            // toolbar is null when the sheet has no such object. Requests from this set carry this
            // loader's generation.
            ControlSprites.loaded = new SpriteSet(done.getThird(), done.getFirst().optJSONObject("toolbar"),
                    this::request);
            ControlSprites.loadedScale = scale;
            ControlSprites.ready.invoke();
            return;
        }
        if (done != null) {
            for (Sprite sprite : done.getThird().values()) {
                sprite.bitmap.recycle();
            }
        }
    }

    /** Asks once per generation for a sprite left out of the first load. */
    private Unit request(String key) {
        JSONObject entries = ControlSprites.entries;
        if (entries != null) {
            JSONObject spec = entries.optJSONObject(key);
            if (spec != null && generation == ControlSprites.generation && ControlSprites.loading.add(key)) {
                ControlSprites.worker.execute(() -> decodeLater(spec, key));
            }
        }
        return Unit.INSTANCE;
    }

    private void decodeLater(JSONObject spec, String key) {
        Sprite decoded;
        try {
            decoded = ControlSprites.decode(context, spec, scale);
        } catch (Throwable failure) {
            Log.w("AlveRia", "controls: " + key + " not loaded", failure);
            decoded = null;
        }
        final Sprite sprite = decoded;
        UtilKt.getMainHandler().post(() -> {
            SpriteSet loaded = ControlSprites.loaded;
            // If a newer load started, no set is installed, or decoding failed, nothing is added
            // and any decoded bitmap is recycled.
            if (generation == ControlSprites.generation && loaded != null && sprite != null) {
                loaded.sprites.put(key, sprite);
                ControlSprites.ready.invoke();
            } else if (sprite != null) {
                sprite.bitmap.recycle();
            }
        });
    }
}
