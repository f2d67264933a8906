/*
 * Filters files down to those whose names begin with the atlas cache file's name, matching that
 * exact name too, to pick cache files out of a directory listing.
 */
package app.alveria.core.game;

import app.alveria.core.system.Paths;

import java.io.File;
import java.io.FileFilter;

public final class AtlasCacheFilter implements FileFilter {
    private final Paths paths;

    public AtlasCacheFilter(Paths paths) {
        this.paths = paths;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File f) {
        String name = f.getName();
        String name2 = this.paths.atlasCache.getName();
        return name.startsWith(name2);
    }
}
