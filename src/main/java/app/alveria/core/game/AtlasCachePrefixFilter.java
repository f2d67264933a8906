/*
 * Accepts a file whose name starts with the name of paths.atlasCache, so the cache file itself
 * passes too.
 */
package app.alveria.core.game;

import app.alveria.core.system.Paths;

import java.io.File;
import java.io.FileFilter;

public final class AtlasCachePrefixFilter implements FileFilter {
    public final Paths path;

    public AtlasCachePrefixFilter(Paths paths) {
        this.path = paths;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        String name = file.getName();
        name.getClass();
        String name2 = this.path.atlasCache.getName();
        name2.getClass();
        return name.startsWith(name2);
    }
}
