/*
 * Holds Setup, which pairs a driver name with a sprite quality, and Change, one automatic change
 * from one Setup to another with its reason.
 */
package app.alveria.core.game

import app.alveria.core.system.Settings

class AutoChanges {
    /** A driver together with a sprite quality. */
    data class Setup(val driver: String, val sprites: Settings.SpriteQuality)

    /** One setup change, with its before and after states and the reason text. */
    class Change(@JvmField val before: Setup, @JvmField val after: Setup, @JvmField val why: String)
}
