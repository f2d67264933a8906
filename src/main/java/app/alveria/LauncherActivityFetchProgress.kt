/*
 * Shows a fetch step on the start screen, stores its label in activity.fetching, passes it to
 * onStatus, then refreshes.
 */
package app.alveria

class LauncherActivityFetchProgress(
  private val activity: LauncherActivity,
  private val label: String,
  private val fraction: Float,
  private val onStatus: (String, Float) -> Unit,
) : Runnable {
  override fun run() {
    activity.startScreen.progress.show(label, fraction)
    activity.fetching = label
    onStatus(label, fraction)
    activity.refresh()
  }
}
