/*
 * Loads a full sprite set for one generation and installs it on the main thread. run decodes with
 * ControlSprites.decodeAll, then posts one main-thread step that either discards the result as
 * stale or makes it the loaded set. That set gets a callback which queues single deferred sprites
 * on ControlSprites.worker, and each such decode comes back through SpriteStep.
 */
package app.alveria.ui.controller;

import android.content.Context;
import android.util.Log;

import app.alveria.core.system.UtilKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Decodes the first-pass sprites off the main thread, then installs them on the main thread
 * together with a loader for the deferred ones.
 */
public final class LoadAllTask implements Runnable {
    public final Context context;
    public final float scale;
    // Generation that started this load; results from an older one are dropped.
    public final int generation;

    public LoadAllTask(Context context, float scale, int generation) {
        this.context = context;
        this.scale = scale;
        this.generation = generation;
    }

    @Override
    public final void run() {
        Decoded decoded;
        try {
            // Any failure, such as a missing asset or bad JSON, is logged and turns into null.
            decoded = ControlSprites.decodeAll(context, scale);
        } catch (Throwable th) {
            Log.w("AlveRia", "controls: sprites not loaded", th);
            decoded = null;
        }
        final Decoded decodedFinal = decoded;
        UtilKt.getMainHandler().post(() -> {
            // A null result changes nothing: the previous set stays and ready is not called.
            if (decodedFinal != null) {
                // The generation is compared on the main thread, so if a newer load was started
                // while this one decoded, the newer one wins and these bitmaps are recycled.
                if (generation != ControlSprites.generation) {
                    Iterable values = decodedFinal.sprites.values();
                    for (Sprite sprite : (Iterable<Sprite>)values) {
                        sprite.bitmap.recycle();
                    }
                } else {
                    SpriteSet previous = ControlSprites.loaded;
                    if (previous != null) {
                        // The previous set is handed to a task posted one second later instead of
                        // being dropped here.
                        UtilKt.getMainHandler().postDelayed(previous::recycle, 1000L);
                    }
                    ControlSprites.entries = decodedFinal.entries;
                    // Clearing loading lets every deferred name be queued again for the new set.
                    ControlSprites.loading.clear();
                    ControlSprites.loaded = new SpriteSet(
                            decodedFinal.sprites, decodedFinal.toolbar,
                            (Function1<String, Unit>) key -> {
                                // Decodes a deferred sprite the first time it is asked for.
                                JSONObject entries = ControlSprites.entries;
                                if (entries != null) {
                                    JSONObject entry = entries.optJSONObject(key);
                                    if (entry != null) {
                                        // add returns false for a name already queued, so each
                                        // deferred sprite is decoded at most once per installed
                                        // set, and a callback left over from an older generation
                                        // does nothing.
                                        if (generation == ControlSprites.generation && ControlSprites.loading.add(key)) {
                                            ControlSprites.worker.execute(() -> {
                                                Sprite sprite;
                                                try {
                                                    sprite = ControlSprites.decode(context, entry, scale);
                                                } catch (Throwable th) {
                                                    Log.w("AlveRia", "controls: " + key + " not loaded", th);
                                                    sprite = null;
                                                }
                                                // The result is posted even when null, and
                                                // SpriteStep decides whether to keep it.
                                                UtilKt.getMainHandler().post(new SpriteStep(sprite, generation, key));
                                            });
                                        }
                                    }
                                }
                                return Unit.INSTANCE;
                            });
                    ControlSprites.loadedScale = scale;
                    ControlSprites.ready.invoke();
                }
            }
        });
    }
}
