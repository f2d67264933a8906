/*
 * Runs on the UI thread after LauncherTwoArgCallbacks kind 0 posts it. The step always updates
 * the launcher's progress and the callback, while fetching holds the last text shown.
 */
package app.alveria

/**
 * Shows a progress step on the launcher, passes it on, and refreshes the
 * launcher when the step's text changes.
 */
class FetchProgressStep(
    private val activity: LauncherActivity,
    private val text: String,
    private val fraction: Float,
    private val onProgress: (String, Float) -> Unit,
) : Runnable {
    override fun run() {
        activity.startProgress.show(text, fraction)
        onProgress(text, fraction)
        // A repeated text with a new fraction only moves the progress, and it skips the refresh.
        if (text == activity.fetching) {
            return
        }
        activity.fetching = text
        activity.refresh()
    }
}
