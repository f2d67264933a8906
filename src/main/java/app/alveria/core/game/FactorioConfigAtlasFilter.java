/*
 * File filter that accepts any file whose name begins with the name of paths.atlasCache, so the
 * cache file itself and any sibling that shares that name as a prefix both pass.
 */
package app.alveria.core.game;

import app.alveria.core.system.Paths;

import java.io.File;
import java.io.FileFilter;

public final class FactorioConfigAtlasFilter implements FileFilter {
    public final Paths paths;

    public FactorioConfigAtlasFilter(Paths paths) {
        this.paths = paths;
    }

    @Override // java.io.FileFilter
    public final boolean accept(File file) {
        String name = file.getName();
        name.getClass();
        String name2 = this.paths.atlasCache.getName();
        name2.getClass();
        return name.startsWith(name2);
    }
}
