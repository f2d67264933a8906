package app.alveria.core.game

import android.content.Context
import app.alveria.core.drivers.Drivers
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Http
import app.alveria.core.system.Settings

/** What a finished game means for its driver and for the sprite quality. */
class SessionOutcome(
    private val settings: Settings,
    private val stage: GameEnding.Stage?,
    private val failure: GameEnding.Failure?,
    private val game: Session.Game,
    private val didntStart: Boolean,
    private val quit: Boolean,
    private val context: Context
) : () -> Any? {
    /**
     * Returns the lowered sprite quality and the driver verdict as a pair; either is null when
     * nothing changed or nothing was recorded.
     */
    override fun invoke(): Any? {
        // The sprite quality the next game loads when this one may have failed
        // because of its sprites; null keeps the current one.
        val lowered = GameEnding.lowerSprites(
            settings.spriteQuality, stage,
            failure == GameEnding.Failure.OUT_OF_MEMORY,
            failure == GameEnding.Failure.LOST_GPU
        )
        if (lowered != null) {
            ScreenLog.add(
                "the game ${failure?.words} with ${Http.spriteName(settings.spriteQuality)} " +
                    "sprites, ${stage?.words}: the next game loads ${Http.spriteName(lowered)} " +
                    "sprites on the same driver"
            )
            // Set only after the log line, so the line names the quality the failed game used.
            settings.spriteQuality = lowered
        } else if (failure != null) {
            ScreenLog.add(
                "the driver ${failure.words}, ${stage?.words}: the next game passes it over"
            )
        }
        // What this game means for the driver; test runs and games that never
        // opened a window record nothing.
        val verdict = if (game.testing) {
            null
        } else if (didntStart) {
            Drivers.Outcome.DIDNT_START
        } else if (lowered != null) {
            Drivers.Outcome.STOPPED
        } else if (failure != null) {
            Drivers.Outcome.FAILED
        } else if (quit) {
            Drivers.Outcome.STOPPED
        } else {
            if (game.windowOpened) Drivers.Outcome.RAN else null
        }
        if (verdict != null) Drivers.record(context, verdict, game.driver)
        return Pair(lowered, verdict)
    }
}
