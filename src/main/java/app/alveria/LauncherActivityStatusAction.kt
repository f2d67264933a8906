/*
 * Kind 0 enters loading and shows the driver-list fetch at zero; other kinds set busy to a ready
 * message; both refresh.
 */
package app.alveria

class LauncherActivityStatusAction(
  private val activity: LauncherActivity,
  private val kind: Byte,
) : Runnable {
  override fun run() {
    when (kind.toInt()) {
      0 -> {
        activity.loading = true
        activity.startScreen.progress.show("Fetching the driver list", 0f)
        activity.refresh()
      }
      else -> {
        activity.busy = "Getting ready\u2026"
        activity.refresh()
      }
    }
  }
}
