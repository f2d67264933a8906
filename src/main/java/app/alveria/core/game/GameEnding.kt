/*
 * Turns one finished run into a verdict and then into words. verdict classifies the run from
 * Played: whether it failed, never started (died) or was killed later. For a killed run it reads
 * the log through a lambda to pick a Failure, the stage reached, a lower sprite quality, an
 * Outcome mark and a quoted error line, and packs these into an Ending. describe turns an Ending
 * into a message, and the Context overload adds a next step based on the driver chosen now.
 */
package app.alveria.core.game

import android.content.Context

import app.alveria.core.drivers.Catalog
import app.alveria.core.drivers.Drivers
import app.alveria.core.drivers.Drivers.Outcome
import app.alveria.core.runtime.Program
import app.alveria.core.system.Settings

import java.io.File

object GameEnding {
  /**
   * The verdict from one run: what happened and what follows.
   *
   * @param closedBy A message that stands in for every other account of the run.
   * @param gameError The message Factorio gave when it reported why it stopped.
   * @param exit The exit of a run that failed. It only reaches the screen as the
   * fallback of [describe].
   * @param noWindow This launch didn't start.
   * @param spritesLoweredTo The quality the next game will load sprites at.
   */
  class Ending(
    @JvmField val driver: String, // id of the driver it ran under
    @JvmField val exit: Program.Exit?,
    @JvmField val noWindow: Boolean,
    @JvmField val failure: Failure? = null,
    @JvmField val stage: Stage? = null,
    @JvmField val closedBy: String? = null,
    @JvmField val closedForMemory: Boolean = false,
    @JvmField val gameError: String? = null,
    @JvmField val spritesLoweredTo: Settings.SpriteQuality?,
  )

  /** How a run failed; the words follow the one who failed: "The phone ran out of memory". */
  enum class Failure(val words: String) {
    OUT_OF_MEMORY("ran out of memory"),
    LOST_GPU("lost the GPU"),
    CRASHED("crashed"),
  }

  /** How far a run got, furthest last. */
  enum class Stage(val words: String) {
    STARTING("while the game was starting"),
    SPRITES("while loading sprites"),
    TEXTURES("while loading textures"),
    PLAYING("while playing"),
  }

  /** The ending of a run, the mark it leaves on its driver, and whether it was refused. */
  class Verdict(val ending: Ending, val marked: Outcome?, val refused: Boolean)

  /** Everything the verdict needs, so pure functions can see these fields. */
  class Played(
    val exit: Program.Exit,
    /** We asked the game to stop, so a non-zero status is no failure. */
    val quit: Boolean,
    val testing: Boolean,
    val windowOpened: Boolean,
    val noWindow: Boolean,
    /** The driver reported GPU loss, which is then named as the failure. */
    val deviceLost: Boolean,
  )

  /** Stages that load sprites and textures. */
  private val LOADING = setOf(Stage.SPRITES, Stage.TEXTURES)

  /** Log lines written while sprites load. */
  private val SPRITE_LOADING = listOf("Created an atlas bitmap", "Parallel sprite loader")

  /** The next lower sprite quality, when a run ran out of memory or lost the GPU while loading. */
  fun lowerSprites(quality: Settings.SpriteQuality, stage: Stage?, oom: Boolean, lostGpu: Boolean): Settings.SpriteQuality? =
    when (quality) {
      /**
       * Steps down one level. LOW has no lower level, so it gives null and the quality stays.
       */
      Settings.SpriteQuality.HIGH -> Settings.SpriteQuality.MEDIUM
      Settings.SpriteQuality.MEDIUM -> Settings.SpriteQuality.LOW
      Settings.SpriteQuality.LOW -> null
    }?.takeIf {
      // Out of memory always lowers; a lost GPU only while sprites or textures were loading.
      oom || (lostGpu && stage in LOADING)
    }

  // An in-game error line, optionally timestamped and scoped; group 1 is the message.
  private val ERROR = """(?m)^\s*(?:\d+\.\d+ )?Error(?: [\w.]+:\d+)?: (.+)$""".toRegex()

  /**
   * The log lambda is only called when the run was killed, so it is never read for clean, quit or
   * unstarted runs.
   */
  fun verdict(driver: String, played: Played, quality: Settings.SpriteQuality, log: () -> String): Verdict {
    val exit = played.exit
    val failed = !played.quit && exit.status != 0
    // No window, or killed by a signal before any window opened.
    val died = played.noWindow || (failed && !played.windowOpened && exit.signal != null)
    // Killed means it failed and either a window opened or no signal ended it. Example: status 1
    // after the window opened is killed; SIGKILL before any window is died.
    val killed = failed && !died
    val error = if (killed) log() else ""

    val failure = Failure.OUT_OF_MEMORY
    val lostGpu = Failure.LOST_GPU
    // Order sets priority: a reported device loss wins over log text, and "Factorio crashed" in
    // the log wins over the signal, so SIGKILL with that line is CRASHED.
    val failureAt = when {
      !killed -> null
      played.deviceLost -> lostGpu
      error.contains("Factorio crashed") -> Failure.CRASHED
      exit.signal == "SIGKILL" -> failure
      // A SIGTERM or no signal at all says nothing about why it stopped.
      exit.signal == null || exit.signal == "SIGTERM" -> null
      else -> Failure.CRASHED
    }
    val stage = failureAt?.let { stage(error) }
    // Example: HIGH quality with SIGKILL gives MEDIUM; a lost GPU during PLAYING gives null.
    val spritesLoweredTo = lowerSprites(quality, stage, failureAt == failure, failureAt == lostGpu)

    val marked: Outcome?
    if (played.testing) {
      marked = null
    } else if (died) {
      marked = Outcome.DIDNT_START
    } else {
      // Lowered sprites take precedence, so an out-of-memory run that steps quality down is marked
      // STOPPED, not FAILED.
      marked = if (spritesLoweredTo != null) Outcome.STOPPED
        else if (failureAt != null) Outcome.FAILED
        else if (failed) Outcome.STOPPED
        else if (played.windowOpened) Outcome.RAN
        else null
    }

    // Set only for killed runs with no named failure. Example: the log line "1.5 Error Foo.cpp:12:
    // bad mod" gives "Factorio stopped: bad mod".
    val crashed =
      if (!killed || failureAt != null) null
      else gameError(error)

    // The exit is kept only for failed runs, and noWindow takes died, which also covers runs
    // killed by a signal before a window opened.
    val ending = Ending(
      driver, if (failed) exit else null, died, failureAt, stage,
      gameError = crashed, spritesLoweredTo = spritesLoweredTo,
    )
    return Verdict(ending, marked, refused = false)
  }

  /**
   * The account of a run that stopped, or null when there is nothing to say.
   *
   * @param driver The name of the driver the run used.
   */
  fun describe(ending: Ending, driver: String): String? {
    ending.closedBy?.let { return it }

    // With no cause it falls back to the quoted game error, then the exit status. Example: status
    // 1 gives "Factorio stopped unexpectedly (1).", and a run that did not fail gives null.
    val cause = cause(ending, driver)
      ?: return ending.gameError ?: ending.exit?.let { exit -> "Factorio stopped unexpectedly (${exit.status})." }
    val fix = ending.spritesLoweredTo?.let { spritesLowered(cause, it) }
      ?: cause
    return fix
  }

  /** The account of a run, followed, when [continuing], by what to do next. */
  fun describe(context: Context, ending: Ending, continuing: Boolean): String? {
    val cause = describe(ending, Drivers.name(context, ending.driver)) ?: return null
    if (!continuing) return cause
    val active = Drivers.chosen(context)
    // Non-null only when the driver chosen now differs from the one the run used.
    val swap = active.takeIf { it != ending.driver }?.let { Drivers.name(context, it) }
    val offer = when {
      // No next step follows a run that did not fail, a sprite step-down or a quoted game error.
      ending.exit == null || ending.spritesLoweredTo != null || ending.gameError != null -> null
      swap != null -> "Next game: $swap."
      // Suggests another GLES driver than the chosen one.
      ending.failure != null -> Drivers.all(context)
        .find { it.entry?.kind == Catalog.Kind.MOBILEGLUES && it.id != active }?.let { "Try ${it.name}: Settings -> Driver." } ?: "See Logs."
      else -> "See Logs."
    }
    return listOfNotNull(cause, offer).joinToString(" ")
  }

  /** The error the game gave in [error], its log, or null when it gave none. */
  fun gameError(error: String): String? =
      if ("This is a headless executable" in error) "That's Factorio's headless server, which has no graphics: import the full game."
      // The last error line in the log is quoted, cut to 200 characters.
      else ERROR.findAll(error).lastOrNull()?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { "Factorio stopped: " + (if (it.length > 200) it.take(200) + "…" else it) }

  internal fun spritesLowered(cause: String, quality: Settings.SpriteQuality): String {
    return "$cause The next game loads ${quality.label} sprites."
  }

  private fun cause(ending: Ending, driver: String): String? =
    ending.failure?.let { failure -> sentence(driver, failure, ending.stage) }
      ?: "$driver didn't start.".takeIf { ending.noWindow }

  /** What failed and when, as a sentence about the driver named [driver]. */
  fun sentence(driver: String, failure: Failure, stage: Stage?): String =
      // Joins the subject, the failure's words and the stage's words if any, with spaces, and ends
      // with a period.
      listOfNotNull(if (failure == Failure.OUT_OF_MEMORY) "The phone" else driver /* The phone's memory, not the driver's. */, failure.words, stage?.words).joinToString(" ") + "."

  // The furthest stage the log shows it reached.
  internal fun stage(log: String): Stage =
    when {
      "Factorio initialised" in log -> Stage.PLAYING
      "Sprites loaded" in log -> Stage.TEXTURES
      // Markers are checked from the furthest stage down, so a log holding both sprite lines and
      // "Sprites loaded" counts as TEXTURES.
      SPRITE_LOADING.any { it in log } -> Stage.SPRITES
      else -> Stage.STARTING
    }

  // Reads at most the first 2M characters; an unreadable log counts as empty.
  internal fun stage(file: File): Stage {
    val log = runCatching {
      file.bufferedReader().use {
        val buf = CharArray(2 * 1024 * 1024)
        var n = 0
        // A single read may return fewer characters than asked, so it loops until the buffer is
        // full or read returns -1.
        while (n < buf.size) {
          val r = it.read(buf, n, buf.size - n)
          if (r < 0) break
          n += r
        }
        String(buf, 0, n)
      }
    }.getOrDefault("")
    return stage(log)
  }
}
