/*
 * Tells the sprite atlas cache files apart in the game's data folder.
 */
package app.alveria.core.game

import app.alveria.core.system.Paths
import java.io.File

object AtlasCache {
    /** Whether [file] is the atlas cache or one of its siblings named after it. */
    fun isAtlas(paths: Paths, file: File): Boolean = AtlasCacheFilter(paths).accept(file)
}
