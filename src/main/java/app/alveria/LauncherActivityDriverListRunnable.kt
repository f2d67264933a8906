/*
 * Marks the launcher loading, shows driver-list fetch progress at zero, then redraws it.
 */
package app.alveria

class LauncherActivityDriverListRunnable(private val activity: LauncherActivity) : Runnable {
    override fun run() {
        activity.loading = true
        activity.startScreen.progress.show("Fetching the driver list", 0f)
        activity.refresh()
    }
}
