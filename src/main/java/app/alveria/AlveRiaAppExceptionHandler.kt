package app.alveria

import app.alveria.core.logs.ScreenLog
import app.alveria.core.system.Paths

/**
 * handler is the previously installed default. When it is null, the crash is only logged and
 * nothing else runs.
 */
class AlveRiaAppExceptionHandler(
  private val paths: Paths,
  private val handler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
  override fun uncaughtException(thread: Thread, throwable: Throwable) {
    // A failure while logging the crash must not hide the original exception
    runCatching { ScreenLog.crash(paths, thread, throwable) }
    // Hand the crash on to the handler that was installed before
    handler?.uncaughtException(thread, throwable)
  }
}
