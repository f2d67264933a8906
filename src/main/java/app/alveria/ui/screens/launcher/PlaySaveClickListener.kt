/*
 * Clicking starts its one fixed save through the launcher, as action 0 does.
 */
package app.alveria.ui.screens.launcher

import android.view.View
import java.io.File

class PlaySaveClickListener(private val screen: HomeScreen, private val file: File) : View.OnClickListener {

    override fun onClick(view: View) {
        screen.launcher.play(file, false)
    }
}
