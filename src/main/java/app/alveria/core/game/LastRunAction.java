/*
 * Runs one of three small jobs picked by kind when invoked. Kind 0 hands back the stored text, and
 * kind 1 wraps it in a message. Any other kind splits the text into lines and log-sized pieces and
 * writes them to the Android log with a pause between batches, returning Unit.
 */
package app.alveria.core.game;

import android.util.Log;

import app.alveria.ui.screens.launcher.LogActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Small actions for {@link LastRun}: hands back a text, builds the no-OpenGL message, or logs a long text.
 */
public final class LastRunAction implements Function0 {
    /**
     * Picks the branch in invoke: 0 and 1 return strings, and every other value logs the text.
     */
    public final byte kind;
    public final String text;

    public LastRunAction(String text, byte kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        switch (kind){
            case 0:
                return text;
            case 1:
                // message for a driver that gives no OpenGL
                return (text + " gives no OpenGL on this phone.");
            default: {
                List logs = LogActivity.LOGS;
                // Logs the text line by line, in pieces of at most 3000 chars, pausing after every 100 pieces
                ArrayList chunks = new ArrayList();
                List lines = StringsKt.lines(text);
                for (Object item : lines) {
                    String line = (String) item;
                    final int length = line.length();
                    // Presized to the piece count, rounded up: a 7000-char line gives 2 + 1 = 3
                    // slots, filled as [0,3000), [3000,6000) and [6000,7000).
                    ArrayList result = new ArrayList((length / 3000) + (length % 3000 == 0 ? 0 : 1));
                    int index = 0;
                    int i;
                    int nextIndex;
                    while (index >= 0 && index < length) {
                        nextIndex = index + 3000;
                        i = nextIndex;
                        // A negative nextIndex means index + 3000 wrapped past Integer.MAX_VALUE,
                        // so it is clamped to the line end like an overshoot.
                        if (nextIndex < 0 || nextIndex > length) {
                            i = length;
                        }

                        result.add(line.subSequence(index, i).toString());
                        index = nextIndex;
                    }

                    List pieces;
                    // An empty line yields no pieces, so one empty string stands in and blank
                    // lines still reach the log.
                    if (result.isEmpty()) {
                        pieces = CollectionsKt.listOf("");
                    } else {
                        pieces = result;
                    }
                    chunks.addAll(pieces);
                }

                int index = 0;
                for (Object item : chunks) {
                    String line = (String) item;
                    // The sleep runs before pieces 100, 200 and so on, never before the first.
                    if (index != 0 && (index % 100 == 0)) {
                        try {
                            Thread.sleep(250L);
                        } catch (InterruptedException e) {
                            // The InterruptedException leaves unwrapped.
                            throw LastRunAction.<RuntimeException>rethrow(e);
                        }
                    }
                    Log.i("AlveRia", line);
                    index++;
                }
                return Unit.INSTANCE;
            }
        }
    }

    // Rethrows a checked exception unchanged, as Kotlin code does
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
