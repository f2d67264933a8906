/*
 * Builds the first-run panel: a message with a download link, a GPU note and an error label,
 * followed by a row of Driver, Logs and Import buttons. gpuNote and error start with empty text
 * and are public fields, as is importButton, so their content and state can be set from outside
 * the panel.
 */
package app.alveria.ui.screens.launcher

import android.content.Intent
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

import app.alveria.LauncherActivity
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Tone
import app.alveria.ui.screens.drivers.DriverDialog

/** First-run screen: explain the requirement, offer a GPU driver, import the game. */
class WelcomeScreen(val launcher: LauncherActivity) {
  val error: TextView = Factorio.label(launcher, "", 14f, 0xFFFF9B8F.toInt()).apply {
    maxLines = 3
    // Error text stops at three lines and ends with an ellipsis, so the label cannot grow taller
    // than that.
    ellipsize = TextUtils.TruncateAt.END
  }

  val gpuNote: TextView = Factorio.label(launcher, "", 14f, 0xFFC9C0B4.toInt())

  /**
   * A tap goes straight to launcher.pickGame through a function reference.
   */
  val importButton: FButton = Factorio.button(launcher, "Import Factorio", Tone.GREEN, Arrow.RIGHT, onClick = launcher::pickGame)

  val view: LinearLayout = Factorio.panel(launcher, "Pocket Foundry") {
    Factorio.message(this, "Your own Factorio, running on this phone.", null,
      Factorio.row(launcher, 48) {
        Factorio.add(this, Factorio.label(launcher, "The Linux arm64 .tar.xz from ", 14f, 0xFFC9C0B4.toInt()))
        Factorio.add(this, Factorio.link(launcher, "factorio.com", "https://factorio.com/download", 14f))
      }, gpuNote, error)

    Factorio.add(this, Factorio.row(launcher, 16) {
      Factorio.add(this, Factorio.button(launcher, "Driver", size = 15f) { DriverDialog(launcher).show() },
        height = 44)
      Factorio.add(this, Factorio.button(launcher, "Logs", size = 15f) {
        // Opens LogActivity with report set to false, the same way the home screen's Logs button
        // does.
        launcher.startActivity(Intent(launcher, LogActivity::class.java).putExtra("report", false))
      }, height = 44, start = 4)
      Factorio.spacer(this)
      Factorio.add(this, importButton, height = 44, start = 12)
    })
  }
}
