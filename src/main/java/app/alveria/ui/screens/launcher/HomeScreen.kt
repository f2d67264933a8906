/*
 * Builds the launcher's home card, whose buttons call back into LauncherActivity to play a save or
 * the main menu, show the running game, open settings or logs, list saves or confirm quitting.
 * Properties initialize top to bottom, so every widget exists before view assembles them and
 * assigns inGameGap.
 */
package app.alveria.ui.screens.launcher

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView


import app.alveria.LauncherActivity
import app.alveria.core.saves.Saves
import app.alveria.core.system.Paths
import app.alveria.ui.kit.Arrow
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Factorio
import app.alveria.ui.kit.Fitting
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.Tone
import app.alveria.ui.screens.saves.SavesDialog

import java.io.File

/** The main launcher card: game actions, recent saves and footer. */
class HomeScreen(val launcher: LauncherActivity) {
  val paths = Paths(launcher)

  val title: TextView = Factorio.label(launcher, "Pocket Foundry", 22f, 0xFFFFE6C0.toInt(), 600)

  /**
   * Does nothing when Saves.all returns an empty list; otherwise plays its first entry with false,
   * the same flag Main menu passes along with null instead of a file.
   */
  val continueSave: FButton = Factorio.button(launcher, "Continue", Tone.GREEN, size = 17f) {
    val newest = Saves.all(paths).firstOrNull()
    if (newest != null) launcher.play(newest, false)
  }

  val resume: FButton = Factorio.button(launcher, "Resume", Tone.GREEN, size = 17f) {
    launcher.showGame()
  }

  val mainMenu: FButton = Factorio.button(launcher, "Main menu") { launcher.play(null, false) }

  val settings: FButton = Factorio.button(launcher, "Settings") {
    launcher.settingsOpen = true
    launcher.refresh()
  }

  /**
   * Logs and Report it open the same LogActivity, differing only in the boolean report extra.
   */
  val logs: FButton = Factorio.button(launcher, "Logs") {
    launcher.startActivity(Intent(launcher, LogActivity::class.java).putExtra("report", false))
  }

  val quit: FButton = Factorio.button(launcher, "Quit", Tone.RED, Arrow.LEFT) {
    // The save is read at tap time, before the dialog opens; the builder block adds its name
    // without extension as a label only when one exists.
    val newest = Saves.all(paths).firstOrNull()
    val host = launcher.host
    host.show("Quit Factorio?", 440, "Cancel",
      arrayOf<View>(Factorio.button(launcher, "Quit", Tone.GREEN, Arrow.RIGHT) { host.quit() })) {
      if (newest != null) Factorio.add(it, Factorio.label(launcher, newest.nameWithoutExtension, 14f))
    }
  }

  val groove: View = Factorio.groove(launcher)

  /**
   * Width 0 with weight 1 gives this label the row's leftover width, and two lines with an end
   * ellipsis keep long text from crowding footerRight.
   */
  val footerLeft: TextView = Factorio.label(launcher, "", 15f, weight = 700).apply {
    maxLines = 2
    ellipsize = TextUtils.TruncateAt.END
  }
  val footerRight: TextView = Factorio.label(launcher, "", 15f, weight = 700)
  val report: FButton = Factorio.button(launcher, "Report it") {
    launcher.startActivity(Intent(launcher, LogActivity::class.java).putExtra("report", true))
  }

  val footer: LinearLayout = Factorio.stack(0, 12, launcher, Frame.SHALLOW) {
    Factorio.add(this, Factorio.row(launcher, 16) {
      Factorio.pad(this, 8, 6)
      Factorio.add(this, footerLeft, width = 0, weight = 1f)
      Factorio.add(this, footerRight)
    })
  }

  val card = SaveCard(launcher)

  val recentSaves = Fitting(launcher)

  val recentTitle: TextView = Factorio.label(launcher, "Recent", 13f, 0xFFC9C0B4.toInt(), 600)

  val recent: LinearLayout = Factorio.column(launcher, 2) {
    val heading = Factorio.row(launcher, 16) {
      Factorio.add(this, recentTitle, width = 0, weight = 1f)
      Factorio.add(this, Factorio.label(launcher, "All saves ›", 13f, 0xFF7DCAED.toInt(), 600))
    }.apply {
      Factorio.pad(this, 6, 3)
      // The white ColorDrawable is the ripple mask, which bounds the press effect to this heading
      // row.
      background = RippleDrawable(ColorStateList.valueOf(0xFF414040.toInt()), null, ColorDrawable(Color.WHITE))
      setOnClickListener { SavesDialog(launcher).show() }
    }
    Factorio.add(this, heading, top = 2)
    // Height 0 with weight 1 gives recentSaves the column height left under the heading.
    Factorio.add(this, recentSaves, height = 0, weight = 1f)
  }

  lateinit var inGameGap: View

  var recentOf: List<String>? = null

  /**
   * Declared last because its initializer reads every widget above; placed earlier, it would see
   * them before they are set.
   */
  val view: FrameLayout = FrameLayout(launcher).apply {
    Factorio.add(this, Factorio.panel(launcher, title) {
      Factorio.add(this, Factorio.stack(8, 4, launcher, Frame.DEEP) {
        for (button in listOf(continueSave, resume)) Factorio.add(this, button, height = 44)
        Factorio.add(this, groove, height = 3)
        for (button in listOf(mainMenu, settings, logs, report)) Factorio.add(this, button, height = 40)
        // The recent list absorbs the stack's spare height, while the buttons keep fixed heights
        // of 44 or 40 and the groove keeps 3.
        Factorio.add(this, recent, height = 0, weight = 1f)
        inGameGap = Factorio.spacer(this)
        Factorio.add(this, quit, width = LinearLayout.LayoutParams.WRAP_CONTENT, height = 40)
      }, height = 0, weight = 1f)
      Factorio.add(this, footer)
    }, width = 288, height = FrameLayout.LayoutParams.MATCH_PARENT, top = 16, bottom = 16)

    // A FrameLayout draws its children in order, so this 256-wide box is laid over the same frame
    // at the bottom-end corner, 16 in from the edges.
    Factorio.add(this, card.view, width = 256,
      height = FrameLayout.LayoutParams.WRAP_CONTENT, gravity = Gravity.BOTTOM or Gravity.END, left = 16, top = 16, right = 16, bottom = 16)
  }
}
