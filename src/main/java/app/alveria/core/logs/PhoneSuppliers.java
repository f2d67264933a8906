/*
 * Supplies the no-argument functions used by lazy fields and callbacks elsewhere, with classId
 * choosing the branch on every call. The branches cover several areas: the phone label and
 * marketing name, a GPU query, reading getprop into a map, a main-thread Handler, the running
 * game's pid, whether the session is quitting, and closing the game screens to go back to the
 * launcher. The branches share no state with each other and only read or change static fields of
 * other classes.
 */
package app.alveria.core.logs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.alveria.LauncherActivity;
import app.alveria.core.drivers.Gpu;
import app.alveria.core.game.Session;
import app.alveria.core.runtime.Program;
import app.alveria.ui.screens.game.GameScreens;
import app.alveria.ui.screens.launcher.LogActivity;
import app.alveria.ui.stage.StageCallbacks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

/**
 * Initializers and callbacks of several classes, picked by classId.
 */
public final class PhoneSuppliers implements Function0 {
    /**
     * Set once in the constructor and never changed, so a given instance always runs the same
     * branch of invoke.
     */
    public final byte classId;

    public PhoneSuppliers(byte classId) {
        this.classId = classId;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                Map properties = app.alveria.core.runtime.Runtime.INSTANCE.getProperties();
                // Example: manufacturer "Acme", model "X1" and marketing name "Nova" give "Acme X1
                // (Nova)". When name$app returns null, the suffix stays empty and the label is
                // "Acme X1".
                String marketName = Phone.name$app(properties);
                String suffix = "";
                if (marketName != null) {
                    suffix = " (" + marketName + ")";
                }
                return manufacturer + " " + model + suffix;
            case 1:
                boolean checked = LauncherActivity.Companion.getChecked();
                return Unit.INSTANCE;
            case 2: {
                Gpu.Info info = null;
                try {
                    // Any Throwable from the query is logged and leaves info null, so callers of
                    // this branch must handle a missing GPU result.
                    info = (Gpu.Info) Gpu.query();
                } catch (Throwable e) {
                    Log.w("AlveRia", "Couldn't ask the GPU's name", e);
                }
                return info;
            }
            case 3:
                // True only while the session is in the QUITTING state.
                return Session.getState() == Session.State.QUITTING;
            case 4:
                return Phone.name$app(app.alveria.core.runtime.Runtime.INSTANCE.getProperties());
            case 5: {
                // Each getprop line looks like "[key]: [value]".
                Regex lineFormat = new Regex("\\[([^\\]]*)]: \\[(.*)]");
                Map read;
                try {
                    // Runs getprop and reads its standard output as UTF-8 text. If starting the
                    // process or reading fails, control reaches the outer catch.
                    InputStream inputStream = new ProcessBuilder("/system/bin/getprop").start().getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    try {
                        // mapNotNull drops every line for which the mapper built from lineFormat
                        // yields null. lineSequence allows the lines to be walked only once, which
                        // matches the single pass below.
                        Sequence entries = SequencesKt.mapNotNull(
                                TextStreamsKt.lineSequence(bufferedReader),
                                new StageCallbacks(lineFormat, (byte) 6));
                        LinkedHashMap linkedHashMap = new LinkedHashMap();
                        Iterator it = entries.iterator();
                        while (it.hasNext()) {
                            MatchResult.Destructured destructured = (MatchResult.Destructured) it.next();
                            List groups = destructured.getMatch().getGroupValues();
                            // Group 1 is the key and group 2 the value: "[ro.product.model]: [X1]"
                            // stores "ro.product.model" → "X1". A repeated key keeps its last
                            // value, and the LinkedHashMap keeps the order of first appearance.
                            linkedHashMap.put((String) groups.get(1), (String) groups.get(2));
                        }
                        read = linkedHashMap;
                    } catch (Throwable e) {
                        // Closes the reader on failure and then rethrows, so the outer catch turns
                        // the error into an empty map.
                        CloseableKt.closeFinally(bufferedReader, e);
                        throw e;
                    }
                    bufferedReader.close();
                } catch (Throwable error) {
                    Log.w("AlveRia", "Couldn't read Android's properties", error);
                    // With an empty map, name$app finds no property and returns null, so the phone
                    // label falls back to manufacturer and model.
                    read = MapsKt.emptyMap();
                }
                return read;
            }
            case 6:
                // Handler bound to the main looper, so anything posted through it runs on the UI
                // thread.
                return new Handler(Looper.getMainLooper());
            case 7:
                return Unit.INSTANCE;
            case 8:
                return Unit.INSTANCE;
            case 9:
                return Unit.INSTANCE;
            case 10:
                return Unit.INSTANCE;
            case 11:
                return Unit.INSTANCE;
            case 12:
                Regex regex = Session.TOOL_NAME;
                Session.Game game = Session.game;
                if (game != null) {
                    // The pid of the running game's program, or null when no game is set.
                    return Integer.valueOf(game.getProgram().pid);
                }
                return null;
            case 13:
                Unit unit = Unit.INSTANCE;
                boolean inGame = Session.getInGame();
                // Runs only outside a game: it clears the editor request, brings the launcher to
                // the front from the resumed activity if there is one, and then finishes every
                // tracked screen.
                if (!inGame) {
                    GameScreens.INSTANCE.setEditorRequested(false);
                    Activity activity = (Activity) GameScreens.INSTANCE.getResumed().get();
                    if (activity != null) {
                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                        activity.startActivity(new Intent(activity, LauncherActivity.class).addFlags(603979776));
                    }
                    // Iterates over a copy of the keys, so the loop does not depend on any change
                    // finish() makes to GameScreens.screens.
                    Iterator screens = CollectionsKt.toList(GameScreens.INSTANCE.getScreens().keySet()).iterator();
                    while (screens.hasNext()) {
                        ((Activity) screens.next()).finish();
                    }
                }
                return unit;
            case 14:
                Regex lookup = LogActivity.LOOKUP;
                return Unit.INSTANCE;
            default:
                return null;
        }
    }
}
