/*
 * Matches a benchmark summary line, capturing the update count and the elapsed milliseconds.
 */
package app.alveria.core.game;

import kotlin.text.Regex;

public abstract class Benchmark {
    public static final Regex RUN = new Regex("Performed (\\d+) updates in ([0-9.]+) ms");
}
