/*
 * Reference-counts key codes across overlapping controls. press raises a code's count and sends a
 * down only on the change from 0 to 1; release lowers it and sends an up only when the count would
 * reach zero. Both walk an array of codes, so one control can press several keys.
 */
package app.alveria.ui.controller;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/// Counts presses per key code, so controls that map to the same key send a single press when the
/// first goes down and a single release when the last lets go.
public final class KeyOut {
    /** Sends one key code up or down; negative codes are mouse buttons. */
    public final Function2<Integer, Boolean, Unit> send;
    /**
     * Maps each key code to its outstanding presses; a key that is absent is released. InputRouter
     * reads the negative codes here as held mouse buttons.
     */
    public final LinkedHashMap<Integer, Integer> held;

    public KeyOut(Function2<Integer, Boolean, Unit> send) {
        this.send = send;
        held = new LinkedHashMap<>();
    }

    public final void press(int[] keys) {
        keys.getClass();
        // A code repeated in one array is counted once per occurrence, so it needs as many
        // releases.
        for (int frame : keys) {
            Integer count = held.get(frame);
            int c = count != null ? count : 0;
            held.put((Integer) frame, c + 1);
            if (c == 0) {
                send.invoke(frame, true);
            }
        }
    }

    // Releases in reverse order of the press.
    public final void release(int[] keys) {
        keys.getClass();
        int i = keys.length - 1;
        // An empty array releases nothing.
        if (i < 0) {
            return;
        }
        do {
            int i2 = i - 1;
            int frame = keys[i];
            Integer count = held.get(frame);
            // Releasing a code that was never pressed does nothing and sends nothing.
            if (count != null) {
                int c = count;
                // Example: a count of 2 drops to 1 and nothing is sent; only the last holder's
                // release sends the up.
                if (c > 1) {
                    held.put((Integer) frame, c - 1);
                } else {
                    held.remove(frame);
                    send.invoke(frame, false);
                }
            }
            if (i2 < 0) {
                return;
            } else {
                i = i2;
            }
        } while (true);
    }
}
