/*
 * Holds Setup, which pairs a driver name with a sprite quality.
 */
package app.alveria.core.game

import app.alveria.core.system.Settings

class AutoChanges {
    /** A driver together with a sprite quality. */
    data class Setup(val driver: String, val sprites: Settings.SpriteQuality)
}
