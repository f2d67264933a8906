package app.alveria

/**
 * Passes progress reports to the start screen on the UI thread.
 */
class LauncherActivityStartCallback(
    private val activity: LauncherActivity,
    private val startsLoading: Boolean = true,
) : (String, Number) -> Unit {
    /**
     * Reports may come from any thread; each one posts its own step to the UI thread, with the
     * number as a Float.
     */
    override fun invoke(str: String, fl: Number) {
        activity.runOnUiThread(LauncherActivityProgressRunnable(activity, str, fl.toFloat(), startsLoading))
    }
}
