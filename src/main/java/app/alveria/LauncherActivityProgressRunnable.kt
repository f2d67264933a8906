package app.alveria

/**
 * Shows a progress step on the start screen and, when asked to, switches the activity
 * into its loading state.
 */
class LauncherActivityProgressRunnable(
    private val activity: LauncherActivity,
    private val str: String,
    private val fl: Float,
    private val startsLoading: Boolean = true,
) : Runnable {
    override fun run() {
        activity.startScreen.progress.show(str, fl)
        // The loading check makes only the first step trigger a refresh; with startsLoading false
        // only the progress text changes.
        if (startsLoading && !activity.loading) { activity.loading = true; activity.refresh() }
    }
}
