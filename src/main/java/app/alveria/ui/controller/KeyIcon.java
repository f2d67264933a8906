/*
 * enum of icons, each holding SVG path data and the stroke width to draw it with; every constant
 * carries only those two final fields, set once by the constructor.
 */
package app.alveria.ui.controller;

// icons as SVG path data, each with its stroke width
public enum KeyIcon {
    /**
     * constants given no second argument get the default stroke of 2, while arrows, plus, minus,
     * dots and mouse buttons set their own
     */
    KEYBOARD("M3.5 5h13A1.5 1.5 0 0 1 18 6.5v7a1.5 1.5 0 0 1-1.5 1.5h-13A1.5 1.5 0 0 1 2 13.5v-7A1.5 1.5 0 0 1 3.5 5zM5 8h1M8 8h1M11 8h1M14 8h1M6 12h8"),
    DOTS("M4 10h.01M10 10h.01M16 10h.01", 3.4f),
    EDIT("M3 6h14M3 10h14M3 14h14M7 4.5v3M13 8.5v3M9 12.5v3"),
    HIDE("M2 10s3-6 8-6 8 6 8 6-3 6-8 6-8-6-8-6zM10 7.5a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5M4 16L16 4"),
    STICK("M10 3a7 7 0 1 0 0 14a7 7 0 1 0 0-14M10 7a3 3 0 1 0 0 6a3 3 0 1 0 0-6"),
    PLUS("M10 4v12M4 10h12", 2.4f),
    MINUS("M4 10h12", 2.4f),
    SHOW("M2 10s3-6 8-6 8 6 8 6-3 6-8 6-8-6-8-6zM10 7.5a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5"),
    ADD("M5.5 3.5h9a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2h-9a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2zM10 7v6M7 10h6"),
    REMOVE("M4 6.2h12M8 3.7h4M5.8 7.9l1.05 8.75h6.3l1.05-8.75"),
    OPACITY("M10 4.4a5.6 5.6 0 1 0 0 11.2a5.6 5.6 0 1 0 0-11.2M10 4.4v11.2M7.4 5.1v9.8M5.2 7v6"),
    RESET("M12.63 5.45A5.25 5.25 0 1 1 6.63 5.98M12.63 5.45l.5-2.8M12.63 5.45l2.97.7"),
    DONE("M4.75 10.35l3.85 3.85l7-8.05"),
    TOUCH("M8.61 6.22a1.39 1.39 0 0 1 2.78 0v3.65l2.39.51l1.51 1.26v3.02l-1.51 2.27h-4.41l-2.52-2.65l-1.39-2.39l.76-.76l2.39.89zM6.92 4.78a3.4 3.4 0 0 1 6.16 0"),
    UP("M10 15.5v-11M5.5 9L10 4.5L14.5 9", 2.2f),
    DOWN("M10 4.5v11M5.5 11L10 15.5L14.5 11", 2.2f),
    LEFT("M15.5 10h-11M9 5.5L4.5 10L9 14.5", 2.2f),
    RIGHT("M4.5 10h11M11 5.5L15.5 10L11 14.5", 2.2f),
    MOUSE_LEFT("M10 1.5a6 6 0 0 1 6 6v5a6 6 0 0 1-12 0v-5a6 6 0 0 1 6-6zM4 8.5h12M10 1.5v7 M6.6 5v2.2M8.3 3.6v3.6", 1.8f),
    MOUSE_MIDDLE("M10 1.5a6 6 0 0 1 6 6v5a6 6 0 0 1-12 0v-5a6 6 0 0 1 6-6zM4 8.5h12 M10 3.8v3", 1.8f),
    MOUSE_RIGHT("M10 1.5a6 6 0 0 1 6 6v5a6 6 0 0 1-12 0v-5a6 6 0 0 1 6-6zM4 8.5h12M10 1.5v7 M13.4 5v2.2M11.7 3.6v3.6", 1.8f);
    /**
     * SVG path commands and coordinates kept as a single string
     */
    public final String path;
    public final float stroke;

     /**
      * the one-argument form delegates, so the default stroke lives in one place
      */
     KeyIcon(String p) { this(p, 2f); }
     KeyIcon(String p, float s) { path = p; stroke = s; }
}
