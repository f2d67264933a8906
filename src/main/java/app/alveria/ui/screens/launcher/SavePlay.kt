/*
 * On click, tells the launcher to play the held save file, passing false.
 */
package app.alveria.ui.screens.launcher

import android.view.View
import java.io.File

internal class SavePlay(
    private val screen: HomeScreen,
    private val file: File,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        screen.launcher.play(file, false)
    }
}
