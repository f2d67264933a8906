/*
 * Forwards each progress value to ImportScreen.show, posted onto the activity's UI thread.
 */
package app.alveria.ui.screens.launcher

/** Posts import progress onto the UI thread. */
class ImportProgressCallback(private val screen: ImportScreen) : (Int) -> Unit {
  override fun invoke(value: Int) = screen.launcher.runOnUiThread { screen.show(value) }
}
