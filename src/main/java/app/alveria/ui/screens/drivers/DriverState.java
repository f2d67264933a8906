/*
 * Holds two mutable ints and a fixed serializable text; the no-argument constructor leaves face
 * and ink at zero and stores a byte array.
 */
package app.alveria.ui.screens.drivers;

import java.io.Serializable;

public final class DriverState {

    public int face;
    public int ink;
    /** Either the given string or, by default, an empty 32 KiB buffer. */
    public final Serializable text;

    public DriverState(int face, int ink, String text) {
        this.face = face;
        this.ink = ink;
        this.text = text;
    }

    public DriverState() {
        text = new byte[32768];
    }
}
