/*
 * Answers small phone questions and runs small launcher actions, choosing the branch by the kind
 * given at construction. It can build a device label, query the GPU, read the phone name or the
 * full system-property map, detect a MediaTek chip, make a main-thread Handler, report the game
 * process id, or return to the launcher. Nothing is cached, so each invoke recomputes its value.
 * GPU and getprop failures are caught and logged as warnings, then turned into null or an empty
 * map, so those branches do not throw.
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
import app.alveria.core.drivers.Gpu$Info;
import app.alveria.core.game.Session;
import app.alveria.core.game.Session$Game;
import app.alveria.ui.screens.game.GameScreens;
import app.alveria.ui.screens.launcher.LogActivity;
import app.alveria.ui.stage.Stage$$ExternalSyntheticLambda1;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.Result$Failure;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyMap;
import kotlin.io.CloseableKt;
import kotlin.io.LinesSequence;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.FilteringSequence$iterator$1;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult$Destructured;
import kotlin.text.Regex;

/**
 * Lazy values and small actions; {@code kind} picks which one runs.
 */


public final class PhoneProbe implements Function0 {
    /**
     * Codes 0 to 12 have branches, and any other code makes invoke return null.
     */
    public final byte kind;

    public PhoneProbe(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                CharSequence characterSequence;
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                Map properties = app.alveria.core.runtime.Runtime.getProperties();
                // For example, manufacturer "Maker", model "X1" and name "Star" give "Maker X1
                // (Star)". A null name gives just "Maker X1".
                String name = Phone.name$app(properties);
                if (name != null) {
                    characterSequence = " (" + name + ")";
                } else {
                    characterSequence = "";
                }

                return manufacturer + " " + model + characterSequence;
            }
            case 1: {
                boolean checked = LauncherActivity.checked;
                return Unit.INSTANCE;
            }
            case 2: {
                Object info;
                // Builds a Kotlin Result by hand: a thrown error becomes a Result$Failure, which
                // is logged and then mapped to null, so callers get a Gpu$Info or null.
                try {
                    info = Gpu.query();
                } catch (Throwable thrown) {
                    info = new Result$Failure(thrown);
                }

                Throwable throwable = Result.exceptionOrNull_impl(info);
                if (throwable != null) {
                    Log.w("AlveRia", "Couldn't ask the GPU's name", throwable);
                }

                return (Gpu$Info) (info instanceof Result$Failure ? null : info);
            }
            case 3:
                return Phone.name$app(app.alveria.core.runtime.Runtime.getProperties());
            case 4: {
                // Reads every system property from getprop's "[key]: [value]" lines
                Regex regex = new Regex("\\[([^\\]]*)]: \\[(.*)]");
                Object production;
                try {
                    InputStream inputStream = new ProcessBuilder("/system/bin/getprop").start().getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    try {
                        LinesSequence lines = new LinesSequence(reader, (byte) 0);
                        // The lines come from one reader, so the sequence is wrapped to allow a
                        // single pass.
                        FilteringSequence mapped = SequencesKt.mapNotNull(new ConstrainedOnceSequence(lines), new Stage$$ExternalSyntheticLambda1(regex, (byte) 4));
                        // A LinkedHashMap keeps getprop's output order. A repeated key keeps its
                        // last value, because put overwrites.
                        Map destination = new LinkedHashMap();
                        FilteringSequence$iterator$1 iterator = new FilteringSequence$iterator$1(mapped);
                        while (iterator.hasNext()) {
                            MatchResult$Destructured destructured = (MatchResult$Destructured) iterator.next();
                            destination.put(destructured.match.getGroupValues().get(1), destructured.match.getGroupValues().get(2));
                        }
                        production = destination;
                    } catch (Throwable thrown) {
                        // Closes the reader while keeping the first error, then rethrows it so the
                        // outer catch turns it into a failure.
                        CloseableKt.closeFinally(reader, thrown);
                        throw thrown;
                    }
                    reader.close();
                } catch (Throwable thrown) {
                    production = new Result$Failure(thrown);
                }

                Throwable throwable = Result.exceptionOrNull_impl(production);
                if (throwable != null) {
                    Log.w("AlveRia", "Couldn't read Android's properties", throwable);
                }

                // On any failure callers get an empty map rather than null.
                return (Map) (production instanceof Result$Failure ? EmptyMap.INSTANCE : production);
            }
            case 5: {
                // Whether the chip is made by MediaTek
                String soc = null;
                // Build.SOC_MANUFACTURER exists only from API 31. Older phones fall back to the
                // hardware name below.
                if (Build.VERSION.SDK_INT >= 31) {
                    soc = Build.SOC_MANUFACTURER;
                }

                boolean mediatek = false;

                if (Build.VERSION.SDK_INT >= 31) {
                    if (soc != null) {
                        // On API 31 and later, a null maker counts as not MediaTek.
                        mediatek = soc.equalsIgnoreCase("Mediatek");
                    }

                } else {
                    String hardware = Build.HARDWARE;
                    // This is a case-insensitive match on the first two characters, so a hardware
                    // name starting "MT" or "mt" counts.
                    if (hardware != null && hardware.regionMatches(true, 0, "mt", 0, 2)) {
                        mediatek = true;
                    }
                }

                return mediatek;
            }
            case 6:
                // A new Handler is made on every call, all bound to the main thread's looper.
                return new Handler(Looper.getMainLooper());
            case 7:
                return Unit.INSTANCE;
            case 8:
                return Unit.INSTANCE;
            case 9:
                return Unit.INSTANCE;
            case 10: {
                Session$Game game = Session.game;
                // Returns the boxed process id of the running game, or null when no game session
                // exists.
                return game != null ? Integer.valueOf(game.program.pid) : null;
            }
            case 11: {
                // Outside a game, goes back to the launcher and closes every game screen
                if (!Session.getInGame()) {
                    // The editor request is dropped before leaving.
                    GameScreens.editorRequested = false;
                    Activity resumed = GameScreens.resumed;
                    // With no resumed game screen, nothing is started, but the screens below are
                    // still finished.
                    if (resumed != null) {
                        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                        resumed.startActivity(new Intent(resumed, LauncherActivity.class).addFlags(603979776));
                    }

                    Set screens = GameScreens.screens.keySet();
                    // Copies the keys first, so the loop does not walk the live key set while
                    // activities finish.
                    Iterator iterator = CollectionsKt.toList(screens).iterator();
                    while (iterator.hasNext()) {
                        ((Activity) iterator.next()).finish();
                    }
                }
                return Unit.INSTANCE;
            }
            case 12: {
                List logs = LogActivity.LOGS;
                return Unit.INSTANCE;
            }
            default:
                return null;
        }

    }



}
