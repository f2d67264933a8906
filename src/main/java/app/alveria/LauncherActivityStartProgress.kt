/*
 * Progress callback for any thread: posts each update to the UI thread as a kind 0 progress
 * action.
 */
package app.alveria

class LauncherActivityStartProgress(
  private val receiver: LauncherActivity,
) : (String, Float) -> Unit {
  override fun invoke(label: String, fraction: Float) {
    receiver.runOnUiThread(LauncherActivityProgressAction(receiver, label, fraction, 0))
  }
}
