/*
 * Click listener that plays one fixed save file through the home screen's launcher, passing false.
 */
package app.alveria.ui.screens.launcher

import android.view.View

import java.io.File

/** Plays the given save when clicked. */
class PlayFileClickListener(private val screen: HomeScreen, private val file: File) : View.OnClickListener {
  override fun onClick(view: View) = screen.launcher.play(file, false)
}
