/*
 * Background task bodies, one per kind, with first, second and third cast to whatever that kind
 * needs. Kind 0 waits for the game to exit and then, under Session's lock, sorts out how it ended,
 * stores Session.lastGame, reports the results and sets STOPPED. Kind 1 logs memory every 2 s,
 * kind 2 hands on the picked keys, and kind 3 starts a driver check. Any other kind builds a small
 * blurred backdrop bitmap, or null.
 */
package app.alveria.core.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import app.alveria.core.drivers.Drivers
import app.alveria.core.logs.GameResults
import app.alveria.core.logs.MemoryWatch
import app.alveria.core.logs.ScreenLog
import app.alveria.core.runtime.Program
import app.alveria.core.saves.Saves
import app.alveria.core.system.KernelFiles
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.ui.controller.KeyPanels
import app.alveria.ui.screens.drivers.DriverDialog
import app.alveria.ui.kit.Backdrop
import java.io.File
import kotlin.math.abs
import kotlin.math.max

class SessionTasks(
	@JvmField val first: Any?,
	@JvmField val second: Any?,
	@JvmField val third: Any?,
	@JvmField val kind: Byte,
) : () -> Any? {

	/**
	 * Puts the arguments into the watch, paths and program slots that kind 1 reads.
	 */
	constructor(program: Program, watch: MemoryWatch, paths: Paths) : this(watch, paths, program, 1)

	public override fun invoke(): Any? {
		return when (kind.toInt()) {
			0 -> {
				// waits for the game to exit, then records how it ended
				val context = first as Context
				val game = second as Session.Game
				val program = third as Program
				val wait: Int = program.process.waitFor()
				val exit: Program.Exit = Program.Exit(wait)
				synchronized(Session) {

					// If a newer game has already replaced this one, its ending is ignored.
					if (Session.game !== game) {
						return@synchronized
					}
					LastRun.closed(context)

					val asKillText: String = when {
						game.noWindow && exit.signal != null -> " as it opened no window"
						else -> ""
					}
					val lastMarker: String? = game.memory.last.let { mark: String? ->
						if (wait == 0) return@let null
						return@let mark
					}
					val markerText: String = when {
						lastMarker != null -> "; last memory: $lastMarker"
						else -> ""
					}
					ScreenLog.add("game exited ($exit$asKillText)$markerText")
					// A quit that the player started, or one that GameLogMonitor ended for
					// hanging, counts as a quit.
					val throughQuit: Boolean = Session.state == Session.State.QUITTING || game.quitHung
					val died: Boolean = !throughQuit && (wait != 0)
					Session.stopServers()
					Session.game = null
					// Simplifies to noWindow || (died && !windowOpened && signal != null). A game
					// killed by a signal before its window opened never opened; one that exited
					// with a plain nonzero code did.
					val neverOpened: Boolean = !(!game.noWindow && (!died || game.windowOpened || exit.signal == null))
					val tail: String = when {
						died && !neverOpened -> runCatching { Paths(context).gameLog.readText() }
							.getOrDefault("")
						else -> ""
					}
					// The cases are tried in order: lost GPU, crash text, SIGKILL read as out of
					// memory, then any other signal except SIGTERM read as a crash. SIGTERM or a
					// plain exit code gives null.
					val failure: GameEnding.Failure? = when {
						!(died && !neverOpened) -> null
						game.deviceLost -> GameEnding.Failure.LOST_GPU
						tail.contains("Factorio crashed") -> GameEnding.Failure.CRASHED
						exit.signal == "SIGKILL" -> GameEnding.Failure.OUT_OF_MEMORY
						exit.signal != null && exit.signal != "SIGTERM" -> GameEnding.Failure.CRASHED
						else -> null
					}
					val stage: GameEnding.Stage? = when {
						failure == null -> null
						else -> GameEnding.stage(tail)
					}
					val phone: Settings = Settings(context)
					val name: String = Drivers.find(context, game.driver)?.name ?: game.driver
					val openError: String? = when {
						failure != null -> GameEnding.sentence(name, failure, stage)
						neverOpened -> "$name didn't start."
						else -> null
					}
					// a note on lowered sprites, and how the driver's run ended
					val (spritesLowered: Settings.SpriteQuality?, driverOutcome: Drivers.Outcome?) = context.around(
						LastRunAction(openError, 0) as () -> String?,
						SessionOutcome(phone, stage, failure, game, neverOpened, died, context),
					) as Pair<Settings.SpriteQuality?, Drivers.Outcome?>
					// A log error is looked for only when the game died after opening and no
					// failure was found.
					val tailError: String? = when {
						!(died && !neverOpened && failure == null) -> null
						else -> GameEnding.gameError(tail)
					}
					Session.lastGame = GameEnding.Ending(
						driver = game.driver,
						exit = exit.takeIf { died },
						noWindow = neverOpened,
						failure = failure,
						stage = stage,
						gameError = tailError,
						spritesLoweredTo = spritesLowered,
					)

					if (driverOutcome == Drivers.Outcome.RAN) phone.played = true
					val quitLoadAfter: String? = when {
						// After a quit, a game that was not yet PLAYING at least 60 s in gets a
						// note, for example "Quit …, 95 s after the game started." Testing and
						// never-opened games are skipped.
						!throughQuit || neverOpened || game.testing -> null
						else -> {
							val stage: GameEnding.Stage = GameEnding.stage(Paths(context).gameLog)
							val secondsPlayed: Long = (SystemClock.elapsedRealtime() - game.startedAt) / 1000
							when {
								stage != GameEnding.Stage.PLAYING &&
										secondsPlayed >= 60 -> "Quit ${stage.words}, $secondsPlayed s after the game started."

								else -> null
							}
						}
					}
					val outcome: GameResults.Outcome? = when {
						// A quit while loading outranks the driver's outcome.
						quitLoadAfter != null -> GameResults.Outcome.QUIT_LOADING
						driverOutcome != null -> GameResults.Outcome.of(driverOutcome)

						else -> null
					}
					when (outcome) {
						null -> {}
						else -> {
							// The note prefers the quit note, then the failure sentence (with any
							// sprite lowering added), then the log error.
							val note: String? = quitLoadAfter
								?: failure?.let {
									val sentence: String = GameEnding.sentence(name, it, stage)
									if (spritesLowered != null) GameEnding.spritesLowered(sentence, spritesLowered) else sentence
								}
								?: tailError
							GameResults.finish(context, Paths(context), game.driver, outcome, note)
						}
					}
					// STOPPED is set last, while the lock is still held.
					Session.setState(Session.State.STOPPED)
				}
				Unit
			}

			1 -> {
				// logs the game's and the phone's memory every two seconds while the game runs
				val program = third as Program
				val watch = first as MemoryWatch
				val paths = second as Paths
				var logged: Pair<Long, Long>? = null
				while (program.process.isAlive) {
					// The kB values from these files are divided by 1024 to show MB.
					val status = KernelFiles.keyValues(File("/proc/${program.pid}/status"))
					val memInfo = KernelFiles.keyValues(File("/proc/meminfo"))
					val rss: Long? = status["VmRSS"]
					val available: Long? = memInfo["MemAvailable"]
					if (rss != null && available != null) {
						val swapped: Long? = status["VmSwap"]
						val swapFree: Long? = memInfo["SwapFree"]
						// Swap is shown only from 1024 kB (1 MB) up.
						val swappedText: String = swapped?.takeIf { it >= 1024 }
							?.let { " (+${it / 1024} MB swapped)" } ?: ""
						val swapFreeText: String = if (swapFree != null) ", swap free ${swapFree / 1024} MB" else ""
						val line = "game ${rss / 1024} MB$swappedText, phone free ${available / 1024} MB$swapFreeText"
						// Kind 0 reads watch.last as the last memory line when the game dies.
						watch.last = line
						runCatching { paths.lastMemory.writeText(line) }
						// log again only once either reading moved by 128 MB
						val previous = logged
						// 131_072 kB is 128 MB. Going from 800 MB to 900 MB logs nothing, but
						// going to 930 MB logs a line.
						if (previous == null ||
							abs(rss - previous.first) >= 131_072 ||
							abs(available - previous.second) >= 131_072
						) {
							ScreenLog.add("memory: $line")
							logged = Pair(rss, available)
						}
					}
					Thread.sleep(2_000)
				}
				Unit
			}

			2 -> {
				val keys = first as LinkedHashSet<Int>
				val panels = second as KeyPanels
				val onPicked = third as (IntArray) -> Any?
				if (keys.isNotEmpty()) {
					panels.host.close()
					// The picked keys are passed on in ascending order. With no keys, the panel
					// stays open.
					onPicked(keys.sorted().toIntArray())
				}
				Unit
			}

			3 -> {
				val dialog = first as DriverDialog
				val driver = second as String
				@Suppress("UNCHECKED_CAST")
				val onChecked = third as Status
				// The result of checkDriver is this task's result.
				Session.checkDriver(dialog.launcher, driver, onChecked)
			}

			else -> {
				// a blurred picture of the save, or of grass when there is none
				val save = first as File?
				val paths = second as Paths
				// Uses the save's preview at half size, or else the grass texture decoded at half
				// size. If both fail, the result is null.
				val bitmap: Bitmap? = save?.let { Saves.preview(it, 2) } ?: BitmapFactory.decodeFile(
					File(paths.baseGraphics, "terrain/grass-1.png").path,
					BitmapFactory.Options().apply { inSampleSize = 2 },
				)
				if (bitmap != null) {
					// The image is scaled to 160 wide, keeping its shape, with at least one row.
					// For example, 1024×576 becomes 160×90.
					val height: Int = max(1, bitmap.height * 160 / bitmap.width)
					val size: Int = height * 160
					val pixels = IntArray(size)
					val scratch = IntArray(size)
					Bitmap.createScaledBitmap(bitmap, 160, height, true).getPixels(pixels, 0, 160, 0, 0, 160, height)
					// Each pass blurs the rows from pixels into scratch, then the columns (stride
					// 160) from scratch back into pixels, so the result ends in pixels.
					repeat(2) {
						for (row in 0 until height) {
							Backdrop.blurLine(row * 160, 1, 160, pixels, scratch)
						}
						for (column in 0 until 160) {
							Backdrop.blurLine(column, 160, height, scratch, pixels)
						}
					}
					Bitmap.createBitmap(pixels, 160, height, Bitmap.Config.ARGB_8888)
				} else {
					null
				}
			}
		}
	}
}
