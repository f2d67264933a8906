/*
 * A drawer kind with reach 1.15 that does not follow. Columns is stored as a byte.
 */
package app.alveria.ui.controller;

public final class KindDrawer extends Kind {
    public final byte columns;
    public KindDrawer(int columns) {
        super(1.15f, false, 8);
        this.columns = (byte) columns;
    }
}
