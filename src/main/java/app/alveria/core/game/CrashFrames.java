/*
 * Holds one shared instance and a regex that captures the hex digits following any 0x prefix.
 */
package app.alveria.core.game;

import kotlin.text.Regex;

public final class CrashFrames {
    public static final Regex ADDRESS;
    public static final CrashFrames INSTANCE;

    static {
        CrashFrames crashFrames = new CrashFrames();
        INSTANCE = crashFrames;
        ADDRESS = new Regex("0x([0-9a-fA-F]+)");
    }
}
