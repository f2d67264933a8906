/*
 * Forwards each percent update to the import screen on the UI thread.
 */
package app.alveria.ui.screens.launcher

internal class ImportProgress(
    private val screen: ImportScreen,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        screen.launcher.runOnUiThread { screen.show(percent) }
    }
}
