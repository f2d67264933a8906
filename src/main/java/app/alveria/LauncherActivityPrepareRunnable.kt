/*
 * Sets the launcher's busy message, then redraws so it appears.
 */
package app.alveria

class LauncherActivityPrepareRunnable(private val activity: LauncherActivity) : Runnable {
    override fun run() {
        activity.busy = "Getting ready…"
        activity.refresh()
    }
}
