/*
 * Describes control behaviour as immutable values. Each subclass fixes a reach factor and the
 * follow, cap and drawer flags through one of two constructors, and some also carry the pad
 * button, axes, tool or column count they drive. Dpad, Key, KeyStick and Trackpad offer one shared
 * INSTANCE, while Button, Stick, Trigger, ToolKey and Drawer are built per control.
 */
package app.alveria.ui.controller;

import app.alveria.core.controller.PadAxis;
import app.alveria.core.controller.PadButton;

/** What a control does beyond its look: how far it reaches, whether it follows the finger, whether it is capped, and whether it fits in a drawer. */
public abstract class Kind {
    public final float reach;
    public final boolean follows;
    public final boolean cap;
    public final boolean fitsDrawer;

    /**
     * Only bit 4 of flags is read: set means uncapped, clear means capped, and fitsDrawer is
     * always false on this path. For example, 12 (binary 1100) has bit 4 set, so cap is false,
     * while 8 (binary 1000) lacks it, so cap is true.
     */
    public Kind(float reach, boolean follows, int flags) {
        this(reach, follows, (flags & 4) == 0, false);
    }

    public Kind(float reach, boolean follows, boolean cap, boolean fitsDrawer) {
        this.reach = reach;
        this.follows = follows;
        this.cap = cap;
        this.fitsDrawer = fitsDrawer;
    }

    public static final class Button extends Kind {
        public final PadButton button;
        public Button(PadButton button) {
            super(1.2f, false, 12);
            this.button = button;
        }
    }

    public static final class Dpad extends Kind {
        public static final Dpad INSTANCE = new Dpad(1.15f, true, 12);
        public Dpad(float reach, boolean follows, int flags) { super(reach, follows, flags); }
    }

    public static final class Stick extends Kind {
        public final PadAxis axisX;
        public final PadAxis axisY;
        public Stick(PadAxis axisX, PadAxis axisY) {
            super(1.3f, true, 12);
            this.axisX = axisX;
            this.axisY = axisY;
        }
    }

    public static final class Trigger extends Kind {
        public final PadAxis axis;
        public Trigger(PadAxis axis) {
            super(1.2f, false, 12);
            this.axis = axis;
        }
    }

    public static final class Key extends Kind {
        /**
         * Unlike the flag-based kinds, Key and ToolKey pass cap and fitsDrawer directly, and both
         * are true.
         */
        public static final Key INSTANCE = new Key(1.15f, false, true, true);
        public Key(float reach, boolean follows, boolean cap, boolean fitsDrawer) { super(reach, follows, cap, fitsDrawer); }
    }

    public static final class KeyStick extends Kind {
        public static final KeyStick INSTANCE = new KeyStick(1.3f, true, 12);
        public KeyStick(float reach, boolean follows, int flags) { super(reach, follows, flags); }
    }

    public static final class ToolKey extends Kind {
        public final Tool tool;
        public ToolKey(Tool tool) {
            super(1.15f, false, true, true);
            this.tool = tool;
        }
    }

    public static final class Drawer extends Kind {
        public final byte columns;
        public Drawer(int columns) {
            super(1.15f, false, 8);
            // The count is narrowed to a byte, so counts above 127 do not keep their value; 200,
            // for instance, is stored as -56.
            this.columns = (byte) columns;
        }
    }

    public static final class Trackpad extends Kind {
        public static final Trackpad INSTANCE = new Trackpad(1.0f, false, 12);
        public Trackpad(float reach, boolean follows, int flags) { super(reach, follows, flags); }
    }
}
