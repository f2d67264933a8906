/*
 * Shows the saves step at the given fraction on the start screen.
 */
package app.alveria

class LauncherActivityShowSaves(
  private val activity: LauncherActivity,
  private val fraction: Float,
) : Runnable {
  override fun run() {
    activity.startScreen.progress.show("Bringing your saves", fraction)
  }
}
