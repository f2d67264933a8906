package app.alveria.core.game;

import kotlin.text.Regex;

public abstract class MemoryNeed {
    /** Names of a save's level.dat chunk files. */
    public static final Regex CHUNK = new Regex("level\\.dat\\d+");
}
