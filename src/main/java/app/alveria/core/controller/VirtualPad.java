package app.alveria.core.controller;

import java.util.Arrays;

import kotlin.math.MathKt;

/**
 * Merges buttons and axes from several sources into one pad and sends only changes to InputBridge.
 * held and pushed store each source's state; sentButtons and sentAxes store the last values sent.
 */
public final class VirtualPad {
    public static final int SOURCES = VirtualPad$Source.$ENTRIES.getSize();
    public static final boolean[] sentButtons = new boolean[PadButton.$ENTRIES.getSize()];
    public static final VirtualPad INSTANCE = new VirtualPad();
    public static final boolean[][] held = new boolean[SOURCES][PadButton.$ENTRIES.getSize()];
    public static final int[][] pushed = new int[SOURCES][PadAxis.$ENTRIES.getSize()];
    public static final int[] sentAxes = new int[PadAxis.$ENTRIES.getSize()];

    /**
     * Clears this source and re-resolves every button and axis, so only values that actually
     * change are sent.
     */
    public final synchronized void release(VirtualPad$Source source) {
        boolean[] sourceButtons = held[source.ordinal()];
        Arrays.fill(sourceButtons, 0, sourceButtons.length, false);
        int[] sourceAxes = pushed[source.ordinal()];
        Arrays.fill(sourceAxes, 0, sourceAxes.length, 0);
        for (int button = 0; button < sentButtons.length; button++) {
            sendButton(button);
        }
        for (int axis = 0; axis < sentAxes.length; axis++) {
            sendAxis(axis);
        }
    }

    /**
     * Callers hold the instance lock. The comparison is strict, so on equal magnitudes (+100
     * against -100) the earlier source wins.
     */
    public static void sendAxis(int i) {
        // The strongest push over all sources wins.
        int value = 0;
        for (int[] sourceAxes : pushed) {
            if (Math.abs(sourceAxes[i]) > Math.abs(value)) {
                value = sourceAxes[i];
            }
        }
        int[] sent = sentAxes;
        // Unchanged values aren't sent again.
        if (value == sent[i]) {
            return;
        }
        sent[i] = value;
        PadAxis padAxis = (PadAxis) PadAxis.$ENTRIES.get(i);
        padAxis.getClass();
        int ordinal = padAxis.ordinal();
        // Triggers are stretched onto the full signed range: 0 gives -32768 and 32767 gives 32766.
        // Negative values clamp to 0 first.
        if (padAxis == PadAxis.LEFT_TRIGGER || padAxis == PadAxis.RIGHT_TRIGGER) {
            value = (MathKt.coerceIn(value, 0, 32767) << 1) - 32768;
        } else {
            value = MathKt.coerceIn(value, -32768, 32767);
        }
        InputBridge.INSTANCE.send('A', ordinal, value);
    }

    /**
     * A button counts as pressed if any source holds it.
     */
    public static void sendButton(int i) {
        boolean[][] allHeld = held;
        boolean z = false;
        for (boolean[] sourceButtons : allHeld) {
            if ((z || sourceButtons[i]) ? true : false) {
                z = true;
            } else {
                z = false;
            }
        }
        boolean[] sent = sentButtons;
        if (z == sent[i]) {
            return;
        }
        sent[i] = z;
        PadButton padButton = (PadButton) PadButton.$ENTRIES.get(i);
        padButton.getClass();
        int ordinal = padButton.ordinal();
        InputBridge.INSTANCE.send('B', ordinal, z ? 1 : 0);
    }

    public final synchronized void axis(VirtualPad$Source source, PadAxis padAxis, int value) {
        padAxis.getClass();
        pushed[source.ordinal()][padAxis.ordinal()] = value;
        sendAxis(padAxis.ordinal());
    }

    public final synchronized void button(VirtualPad$Source source, PadButton padButton, boolean z) {
        padButton.getClass();
        held[source.ordinal()][padButton.ordinal()] = z;
        sendButton(padButton.ordinal());
    }

    /**
     * Presses or releases the button of each direction whose bit differs between the two masks.
     * Returns true only if some direction was newly pressed.
     */
    public final boolean dpad(VirtualPad$Source source, int previous, int current) {
        int changed = previous ^ current;
        DpadDir.Companion.getClass();
        DpadDir[] dirs = DpadDir.ALL;
        int length = dirs.length;
        int index = 0;
        while (index < length) {
            DpadDir dpadDir = dirs[index];
            index++;
            byte bit = dpadDir.bit;
            if ((changed & bit) != 0) {
                boolean z = false;
                if ((current & bit) != 0) {
                    z = true;
                }
                button(source, dpadDir.button, z);
            }
        }
        if ((current & changed) != 0) {
            return true;
        }
        return false;
    }
}
