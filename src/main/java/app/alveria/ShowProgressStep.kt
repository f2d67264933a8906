/*
 * Shows a progress step on the UI thread after UiThreadProgress or GameStartAction
 * posts it. The kind byte picks the target's progress view.
 */
package app.alveria

import app.alveria.ui.screens.drivers.DriverDialog

/**
 * Shows a progress step: kind 0 on the launcher, which is then marked as
 * loading, any other kind on a driver dialog's download progress.
 */
class ShowProgressStep(
    private val target: Any,
    private val text: String,
    private val fraction: Float,
    private val kind: Byte,
) : Runnable {
    override fun run() {
        when (kind.toInt()) {
            0 -> {
                val activity = target as LauncherActivity
                activity.startProgress.show(text, fraction)
                // The loading flag is set only once, so the launcher refreshes only on the first
                // step and not on each later one.
                if (!activity.loading) {
                    activity.loading = true
                    activity.refresh()
                }
            }
            else -> (target as DriverDialog).downloading.show(text, fraction)
        }
    }
}
