/*
 * Holds one volatile string, so each thread reads the latest write.
 */
package app.alveria.core.logs;

public final class MemoryWatch {
    public volatile String last;
}
