/*
 * Shows import progress in a panel. show(value) treats value as a percentage and draws value /
 * 100f (45 becomes 0.45) beside the current file name, then forwards the raw value to onProgress.
 */
package app.alveria.ui.screens.launcher

import android.text.TextUtils
import android.widget.LinearLayout

import app.alveria.LauncherActivity
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Progress

/** Import progress screen. */
class ImportScreen(val launcher: LauncherActivity, val onProgress: (Int) -> Unit) {
  val progress = Progress(launcher).also {
    it.text.ellipsize = TextUtils.TruncateAt.MIDDLE
  }
  var file = ""

  val view: LinearLayout = Factorio.panel(launcher, "Importing Factorio") {
    Factorio.add(this, progress.view)
  }

  fun show(value: Int) {
    progress.show(file, value / 100f)
    onProgress(value)
  }
}
