/*
 * On app start, case 0 first sends a result kept from an earlier game, then works out how the last
 * game ended if the app went down while it was open. It reads the last-run markers from
 * Http.prefs, asks Android for this package's newest exit since the game opened, and turns the
 * reason into a player message and a screen-log line. It may lower the sprite quality, then stores
 * the ending in Session.lastGame under the Session lock and posts a refresh. Any other classId
 * returns the controller button setting.
 */
package app.alveria.core.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import app.alveria.core.logs.GameResults
import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Http
import app.alveria.core.system.Paths
import app.alveria.core.system.Settings
import app.alveria.core.system.mainHandler
import org.json.JSONObject

/**
 * Case 0 sends the results kept from an earlier game and explains a game that
 * ended together with the app, from what Android recorded about it; any other
 * case reads the controller buttons.
 */
class SessionRecovery(private val context: Context, private val classId: Byte) : () -> Any? {
	override fun invoke(): Any? {
		return when (classId.toInt()) {
			0 -> {
				val prefs = Settings.prefs(context)
				val kept = prefs.getString("keptResult", null)
				if (kept != null) {
					// The kept result is removed before the send, so a skipped or failed send
					// drops it instead of retrying on the next start.
					prefs.edit().remove("keptResult").apply()
					// Sent only while the player shares results.
					if (Settings(context).shareResults == Settings.Consent.ON) {
						val exceptionOrNull = runCatching {
							val obj = JSONObject(kept)
							val jsonArray = obj.getJSONArray("drawn")
							val length = jsonArray.length()
							val arrayList = ArrayList<Float>(length)
							for (i in 0 until length) {
								arrayList.add(jsonArray.getDouble(i).toFloat())
							}
							// Values are sent in ascending order. A bad JSON text, a missing
							// "driver" or "drawn" key, or a send error is caught by runCatching
							// and only logged.
							val drawn = arrayList.sorted()
							val gameLog = runCatching { Paths(context).gameLog.readText() }.getOrDefault("")
							GameResults.send(
								context, obj.getString("driver"), GameResults.Outcome.PLAYED,
								null, drawn, gameLog, null
							)
						}.exceptionOrNull()
						if (exceptionOrNull != null) {
							Log.w("AlveRia", "Kept game results not sent", exceptionOrNull)
						}
					}
				}
				val lastRun = Http.prefs(context)
				// A zero or missing gameOpened means no game was open when the app last ended, so
				// ending is null and nothing below runs.
				val opened = lastRun.getLong("gameOpened", 0L).takeIf { it > 0L }
				val ending = if (opened != null) {
					val driver = lastRun.getString("gameDriver", null) ?: ""
					val launched = lastRun.getBoolean("gameLaunched", false)
					val quit = lastRun.getBoolean("gameQuit", false)
					LastRun.closed(context)
					val paths = Paths(context)
					var exit: LastRun.Exit? = null
					// Exit reasons need API 30. Below that, exit stays null and the message says
					// that Android 10 gives no reason.
					if (Build.VERSION.SDK_INT >= 30) {
						val activityManager = context.getSystemService(ActivityManager::class.java)
						if (activityManager != null) {
							// Android may record the exit late: wait up to five seconds
							// while the latest exit's reason is still unknown.
							val deadline = System.currentTimeMillis() + 5000L
							while (true) {
								val info = runCatching {
									// With a null package, pid 0 and maxNum 0, Android returns
									// every recorded exit of this app. The list is then narrowed
									// to this process name and to exits at or after the opening
									// time, and the newest is kept.
									activityManager.getHistoricalProcessExitReasons(null, 0, 0)
								}.getOrNull()
									?.filter { it.timestamp >= opened && it.processName == context.packageName }
									?.maxByOrNull { it.timestamp }
								// The loop ends when no matching exit exists, when the newest has
								// a known reason, or at the deadline. A REASON_UNKNOWN exit is
								// still used after five seconds, which is about 20 polls at 250
								// ms.
								if (info == null || info.reason != ApplicationExitInfo.REASON_UNKNOWN ||
									System.currentTimeMillis() >= deadline
								) {
									exit = info?.let {
										LastRun.Exit(
											it.reason, it.status, it.description, it.rss, it.importance,
											it.timestamp, ActivityManager.isLowMemoryKillReportSupported()
										)
									}
									break
								}
								Thread.sleep(250L)
							}
						}
					}
					val stage = if (launched) {
						GameEnding.stage(paths.gameLog)
					} else null
					val lastMemoryLine = runCatching { paths.lastMemory.readText() }.getOrNull()
						?.takeUnless { it.isBlank() }
					val sdk = Build.VERSION.SDK_INT
					val words = if (stage != null) stage.words else "before the game started"
					val message = if (exit == null) {
						"The app closed $words" + (if (sdk < 30) " (Android 10 doesn't say why)." else ".")
					} else when (exit.reason) {
						ApplicationExitInfo.REASON_EXIT_SELF -> "The app closed itself $words."
						ApplicationExitInfo.REASON_SIGNALED -> {
							val status = exit.status
							"The app was killed (${LastRun.SIGNALS[status] ?: "signal $status"}) $words."
						}
						ApplicationExitInfo.REASON_LOW_MEMORY ->
							"The phone ran out of memory $words: Android closed the app."
						ApplicationExitInfo.REASON_CRASH,
						ApplicationExitInfo.REASON_CRASH_NATIVE -> "The app crashed $words."
						ApplicationExitInfo.REASON_ANR -> "The app stopped responding $words."
						// Closings the player or the system asked for: nothing to explain.
						ApplicationExitInfo.REASON_PERMISSION_CHANGE,
						ApplicationExitInfo.REASON_USER_REQUESTED,
						ApplicationExitInfo.REASON_USER_STOPPED,
						ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
						ApplicationExitInfo.REASON_PACKAGE_UPDATED -> null
						ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ->
							"Android closed the app $words: it used too much of the phone."
						else -> "Android closed the app $words."
					}
					// A game the player swiped away gets no message, so no sprites are lowered and
					// no ending is built. The screen-log line below is still written.
					val closed = if (quit) null else message
					val settings = Settings(context)
					val loweredSprites = closed?.let {
						// The last argument also counts as true when Android gave no exit at all,
						// since a memory kill can't be ruled out then.
						GameEnding.lowerSprites(
							settings.spriteQuality, stage,
							exit?.reason == ApplicationExitInfo.REASON_LOW_MEMORY,
							exit == null || exit.reason in LastRun.MAYBE_MEMORY
						)
					}
					if (loweredSprites != null) {
						context.around({ closed }, { settings.spriteQuality = loweredSprites })
					}
					// Seconds from opening to exit: opened at 1000 ms and exited at 6500 ms gives
					// 5.5.
					val age = exit?.let { (it.timestamp - opened) / 1000.0 }
					val report = if (exit != null) {
						val reason = exit.reason
						// A zero status and a blank description are left out of the report.
						val status = exit.status.takeIf { it != 0 }?.let { ", status $it" } ?: ""
						val description = exit.description?.takeUnless { it.isBlank() }?.let { ", \"$it\"" } ?: ""
						val unreported = if (!exit.lowMemoryKillsReported && reason in LastRun.MAYBE_MEMORY) {
							"; this phone doesn't report low-memory kills"
						} else ""
						// Integer division to MB: 1572864 KB gives "app 1536 MB", and a zero or
						// negative size leaves the part out.
						val memory = exit.rssKb.takeIf { it > 0L }?.let { "app ${it / 1024L} MB, " } ?: ""
						"the app ended (Android: ${LastRun.REASONS[reason] ?: "reason $reason"}$status$description" +
							"; ${memory}importance ${exit.importance}$unreported)"
					} else if (sdk < 30) {
						"the app ended during this game: Android 10 doesn't record why"
					} else {
						"the app ended during this game: Android kept no reason"
					}
					val line = report +
						(if (lastMemoryLine != null) " \u00b7 last memory: $lastMemoryLine" else "") +
						(if (quit) " \u00b7 after the game was swiped away" else "") +
						(if (loweredSprites != null) {
							" \u00b7 the next game loads ${Http.spriteName(loweredSprites)} sprites on the same driver"
						} else "")
					synchronized(ScreenLog) {
						// The line is written only when ScreenLog has no file yet, checked under
						// the ScreenLog lock.
						if (ScreenLog.file == null) {
							ScreenLog.write(paths.screenLog, age, line)
						}
					}
					closed?.let {
						GameEnding.Ending(
							driver = driver,
							closedBy = if (loweredSprites != null) {
								GameEnding.spritesLowered(it, loweredSprites)
							} else it,
							closedForMemory = exit?.reason == ApplicationExitInfo.REASON_LOW_MEMORY,
							spritesLoweredTo = loweredSprites,
							exit = null,
							noWindow = false
						)
					}
				} else null
				if (ending != null) {
					synchronized(Session) {
						// A game started since then reports its own ending.
						if (Session.inGame) return Unit
						Session.lastGame = ending
						GameResults.finish(
							context, Paths(context), ending.driver,
							GameResults.Outcome.APP_CLOSED, ending.closedBy
						)
					}
					mainHandler.post { Session.refresh?.invoke() }
				}
				Unit
			}
			else -> Settings(context).controllerButtons
		}
	}
}
