/*
 * Watches a running game through its log file, and kind picks the watch. Kind 0 polls once a
 * second while the process lives and reads only the bytes appended since the last poll. It kills
 * the game after a lost GPU, after a crash, or when a quit has not exited within 10 s, and marks
 * the reason on game first. Any other kind rereads the whole log every 250 ms for up to a minute
 * to learn whether the window opened or a no-window message appeared.
 */
package app.alveria.core.game

import app.alveria.core.logs.ScreenLog
import java.io.File
import java.io.RandomAccessFile

class GameLogMonitor(
	@JvmField val game: Session.Game,
	@JvmField val tail: File,
	@JvmField val kind: Byte,
) : () -> Unit {

	public override fun invoke() {
		when (kind.toInt()) {
			0 -> {
				// follows the game log for a lost GPU, a crash or a quit that never exits
				var last: Long = 0
				var crashed: Long = 0
				// The offset into tail that has been read so far.
				var read: Long = 0
				var recent: String = ""
				while (game.program.process.isAlive) {
					// The 10 s limit does not apply while Session itself is quitting.
					when {
						last > 0 &&
								(Session.state != Session.State.QUITTING) &&
								(System.currentTimeMillis() - last) > 10_000 -> {
							val where: String = runCatching {
								// Counts the threads by their wchan wait point, most common first.
								// Two threads in one place and one in another read as "2 in …, 1
								// in …". Empty and "0" entries are dropped, and any failure gives
								// "".
								File("/proc/${game.program.pid}/task").listFiles().orEmpty()
									.mapNotNull { thread: File ->
										runCatching { File(thread, "wchan").readText().trim() }.getOrNull()
									}
									.filter { it.isNotEmpty() && it != "0" }
									.groupingBy { it }
									.eachCount()
									.entries
									.sortedByDescending { it.value }
									.joinToString(
										transform = {
											"${it.value} in ${it.key}"
										},
										separator = ", ",
										prefix = "",
										postfix = "",
									)
							}.getOrDefault("")
							ScreenLog.add("Factorio quit but hadn't exited 10 s later${if (where.isNotEmpty()) " (its threads waiting in $where)" else ""}: game stopped")
							// Setting quitHung makes SessionTasks treat this exit as a quit and
							// not as a death.
							game.quitHung = true
							game.program.kill()
							break
						}

						else -> {
							when {
								// A crash with no "Unexpected error occurred" line still stops the
								// game 20 s after it was seen.
								crashed > 0 && (System.currentTimeMillis() - crashed) > 20_000 -> {
									Session.logCrashFrames(game, tail)
									ScreenLog.add("Factorio crashed: game stopped")
									game.program.kill()
									break
								}

								else -> {}
							}
							val chunk: ByteArray? = runCatching {
								val text: RandomAccessFile = RandomAccessFile(tail, "r")
								try {
									val available: Long = text.length()
									// If the log got shorter, it was rewritten, so it is read
									// again from the start.
									if (available < read) read = 0
									val bytes: ByteArray = ByteArray((available - read).toInt())
									text.seek(read)
									text.readFully(bytes)
									bytes
								} finally {
									text.close()
								}
							}.getOrNull()
							when {
								chunk != null -> {
									read += chunk.size
									val marker = String(chunk, Charsets.UTF_8)
									val text: String = recent + marker
									when {
										// A lost GPU is checked first and ends the watch without
										// logging crash frames.
										text.contains("zink: DEVICE LOST!") -> {
											game.deviceLost = true
											ScreenLog.add("the graphics driver lost the GPU: game stopped")
											game.program.kill()
											return
										}

										else -> {
											when {
												(crashed == 0L) &&
														text.contains("Factorio crashed") -> crashed = System.currentTimeMillis()

												else -> {}
											}
											when {
												(last == 0L) &&
														text.contains("Quitting: ") -> last = System.currentTimeMillis()

												else -> {}
											}
											when {
												(crashed > 0) &&
														text.contains("Unexpected error occurred") -> {
													Session.logCrashFrames(game, tail)
													ScreenLog.add("Factorio crashed: game stopped")
													game.program.kill()
													return
												}

												else -> {}
											}
											// The tail of the text is kept so that a marker split
											// across two chunks is still found.
											recent = text.takeLast(Session.MARKER_LENGTH)
										}
									}
								}

								else -> {}
							}
						}
					}
					Thread.sleep(1_000)
				}
			}

			else -> {
				// waits up to a minute for the game to open its window
				val deadline: Long = System.currentTimeMillis() + 60_000
				while (game.program.process.isAlive && System.currentTimeMillis() < deadline) {
					// An unreadable log counts as empty. "Initialised OpenGL" is tested first, so
					// it wins over a no-window marker in the same text.
					val text: String = runCatching { tail.readText() }.getOrDefault("")
					if (text.contains("Initialised OpenGL")) {
						game.windowOpened = true
						break
					}
					if (Session.NO_WINDOW.any { text.contains(it) }) {
						game.noWindow = true
						if (text.contains("Factorio crashed")) {
							Session.logCrashFrames(game, tail)
						}
						game.program.kill()
						return
					}
					Thread.sleep(250)
				}
			}
		}
	}
}
