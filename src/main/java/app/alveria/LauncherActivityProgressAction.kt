/*
 * Shows a label and fraction for its target on the UI thread; a target of the wrong type for its
 * kind throws ClassCastException.
 */
package app.alveria

import app.alveria.ui.screens.drivers.DriverDialog

class LauncherActivityProgressAction(
  private val target: Any?,
  private val label: String,
  private val fraction: Float,
  private val kind: Byte,
) : Runnable {
  override fun run() {
    // Kind 0 updates the launcher's start screen, the others a driver dialog's download bar
    when (kind.toInt()) {
      0 -> {
        val activity = target as LauncherActivity
        activity.startScreen.progress.show(label, fraction)
        // Only the first update sets loading and refreshes; later ones just move the bar.
        if (!activity.loading) {
          activity.loading = true
          activity.refresh()
        }
      }
      1 -> (target as DriverDialog).downloading.show(label, fraction)
      else -> (target as DriverDialog).downloading.show(label, fraction)
    }
  }
}
