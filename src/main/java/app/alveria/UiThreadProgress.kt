/*
 * Wraps a progress callback that may be called off the UI thread. Each step is posted as a
 * ShowProgressStep runnable, so the progress view updates on the UI thread.
 */
package app.alveria

import app.alveria.ui.screens.drivers.DriverDialog

/**
 * Forwards a progress step to the UI thread: kind 0 to the launcher, any other
 * kind to a driver dialog.
 */
class UiThreadProgress(
    private val receiver: Any,
    private val kind: Byte,
) : (String, Float) -> Unit {
    override fun invoke(text: String, fraction: Float) {
        when (kind.toInt()) {
            0 -> {
                val activity = receiver as LauncherActivity
                // Kind 0 of ShowProgressStep shows the step and marks the launcher as
                // loading.
                activity.runOnUiThread(ShowProgressStep(activity, text, fraction, 0))
            }
            else -> {
                val dialog = receiver as DriverDialog
                // The step is posted through the dialog's launcher activity, and kind 1 then
                // updates the dialog's downloading progress.
                dialog.launcher.runOnUiThread(ShowProgressStep(dialog, text, fraction, 1))
            }
        }
    }
}
