/*
 * Turns the sprite table in controls/sprites.json into scaled bitmaps with their layout data.
 * decodeAll reads the table once and decodes every entry outside LATER, while decode handles a
 * single entry and is also what the deferred loader calls later for one name. The static fields
 * are state shared between the background worker and the main thread. generation tags each load so
 * late results can be dropped, loading stops a deferred name from being queued twice, entries
 * keeps the table for those later decodes, and loaded holds the installed set.
 */
package app.alveria.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.alveria.core.system.UtilKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Decodes the controller sprites from assets and holds the loaded set. */
public abstract class ControlSprites {
    // Sprites skipped by the first pass; each is decoded on its own when it is asked for.
    public static final Set<String> LATER = SetsKt.minus(
            SetsKt.plus(
                    SetsKt.setOf(
                            "dpad-up-left",
                            "dpad-up-right",
                            "dpad-down-left",
                            "dpad-down-right",
                            "tool-add",
                            "tool-remove",
                            "tool-smaller",
                            "tool-bigger",
                            "tool-opacity",
                            "tool-reset",
                            "tool-done",
                            "tool-show",
                            "tool-touch",
                            "tool-adjust",
                            "tool-hide",
                            "stick-knob-r",
                            "stick-knob-k",
                            "stick-base-k",
                            "trackpad-k",
                            "fps-panel-k",
                            "fps-glass-k"),
                    CollectionsKt.flatten(SpritePainter.CAPS)),
            (String) ((List<?>) SpritePainter.CAPS.get(0)).get(0));

    // Called on the main thread whenever new sprites land.
    public static Function0<Unit> ready = () -> Unit.INSTANCE;
    /**
     * Replaced as a whole on the main thread when a load is installed; volatile so a reader on
     * another thread sees the newest set.
     */
    public static volatile SpriteSet loaded;
    // Work started under an older generation is dropped when it returns.
    public static int generation;
    // Single background thread for decoding.
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Names whose decode has already been started.
    public static final HashSet<String> loading = new HashSet<>();
    public static float wantedScale;
    /**
     * Scale the installed set was decoded at, written together with loaded.
     */
    public static float loadedScale;
    // Sprite table, kept for decoding deferred sprites on demand.
    public static JSONObject entries;

    /** Decodes the sprites at scale (run it on worker) and installs them on the main thread if generation is still current. */
    public static void load(Context context, float scale, int generation) {
        new LoadAllTask(context, scale, generation).run();
    }

    /** Reads {@code controls/sprites.json} and decodes every sprite that is not in {@link #LATER}. */
    public static Decoded decodeAll(Context context, float scale) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        InputStream in = context.getAssets().open("controls/sprites.json");
        Charset charset = Charsets.UTF_8;
        InputStreamReader inputStreamReader = new InputStreamReader(in, charset);
        BufferedReader reader = new BufferedReader(inputStreamReader, 8192);
        JSONObject root;
        try {
            // The whole asset is read as one UTF-8 string before parsing.
            root = new JSONObject(TextStreamsKt.readText(reader));
        } catch (Throwable th) {
            // On a read or parse failure the reader is closed before the error is rethrown; on
            // success it is closed after the try instead.
            reader.close();
            throw th;
        }
        reader.close();
        JSONObject entries = root.getJSONObject("sprites");
        HashMap<String, Sprite> sprites = new HashMap<>();
        Iterator<String> it = entries.keys();
        Object object;
        while (it.hasNext()) {
            object = it.next();
            // Names in LATER are left out of the returned map but stay in entries, so they can
            // still be decoded on demand.
            if (!LATER.contains(object)) {
                sprites.put((String)object, decode(context, entries.getJSONObject((String)object), scale));
            }
        }
        // toolbar is optional and comes back as null when absent, while a missing "sprites" object
        // already failed above with JSONException.
        return new Decoded(root.optJSONObject("toolbar"), entries, sprites);
    }

    /**
     * Decodes one sprite sheet from {@code assets/controls/<file>}, scaling each frame by
     * {@code scale}, and moves it to a hardware bitmap where possible.
     */
    public static Sprite decode(Context context, JSONObject json, float scale) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        InputStream in = context.getAssets().open("controls/" + json.getString("file"));
        Bitmap bitmapDecodeStream;
        try {
            bitmapDecodeStream = BitmapFactory.decodeStream(in);
        } catch (Throwable th) {
            in.close();
            throw th;
        }
        // The stream is closed whether decoding succeeds or throws.
        in.close();
        final int frames = json.optInt("frames", 1);
        // Frames lie side by side in one row. A single-frame sheet takes its cell size from w/h,
        // and a multi-frame one from frameW/frameH.
        int naturalCellWidth = frames > 1 ? json.getInt("frameW") : json.getInt("w");
        int naturalCellHeight = frames > 1 ? json.getInt("frameH") : json.getInt("h");
        // Each cell is rounded to whole pixels and never drops below 1: a 40-pixel cell becomes 60
        // at scale 1.5, and at 0.01 it becomes 1 rather than 0.
        int scaledCellWidth = Math.max(1, MathKt.roundToInt(naturalCellWidth * scale));
        int scaledCellHeight = Math.max(1, MathKt.roundToInt(naturalCellHeight * scale));
        Bitmap bitmap = bitmapDecodeStream;
        // When rounding gives back the original size, the decoded sheet is used as is and no copy
        // is made.
        if (scaledCellWidth != naturalCellWidth || scaledCellHeight != naturalCellHeight) {
            // With 4 frames of 60 pixels the new sheet is 240 pixels wide.
            Bitmap scaledBitmap = Bitmap.createBitmap(scaledCellWidth * frames, scaledCellHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Each frame is scaled into its own cell.
            for (int frame = 0; frame < frames; frame++) {
                canvas.drawBitmap(bitmapDecodeStream,
                        new Rect(frame * naturalCellWidth, 0, (frame + 1) * naturalCellWidth, naturalCellHeight),
                        new Rect(frame * scaledCellWidth, 0, (frame + 1) * scaledCellWidth, scaledCellHeight),
                        paint);
            }
            bitmapDecodeStream.recycle();
            bitmap = scaledBitmap;
        }
        // The hardware copy can come back null, and then the software bitmap is kept; the source
        // is recycled only once a copy exists.
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.HARDWARE, false);
        if (bitmapCopy != null) {
            bitmap.recycle();
            bitmap = bitmapCopy;
        }
        // The factor comes from the rounded cell width, not from scale. Width 33 at scale 1.5
        // rounds to 50, giving about 1.515, and this width ratio is also applied to cy and
        // controlH.
        float entryScale = (float) scaledCellWidth / naturalCellWidth;
        final float centerX = entryScale * ((float) json.optDouble("cx", 0.0d));
        final float centerY = entryScale * ((float) json.optDouble("cy", 0.0d));
        json.optDouble("controlW", naturalCellWidth);
        final float controlHeight = entryScale * ((float) json.optDouble("controlH", naturalCellHeight));
        JSONArray innerEntry2 = json.optJSONArray("press");
        // Missing frame lists become empty arrays, never null.
        int[] press = innerEntry2 != null ? UtilKt.ints(innerEntry2) : new int[0];
        JSONArray innerEntry = json.optJSONArray("release");
        int[] release = innerEntry != null ? UtilKt.ints(innerEntry) : new int[0];
        int toggleFrame = json.optInt("held", 0);
        int period = json.optInt("fps", 60);
        String strOptString = json.optString("base");
        // An absent or empty base becomes null; the entry's JSON is kept on the sprite as well.
        return new Sprite(bitmap, scaledCellWidth, scaledCellHeight, centerX, centerY, controlHeight, entryScale, press, release, toggleFrame, period,
                strOptString.length() == 0 ? null : strOptString, json);
    }
}
