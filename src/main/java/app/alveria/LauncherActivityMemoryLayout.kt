/*
 * Builds the memory warning card: kind 0 adds a shallow stack whose contents come from a copy of
 * this object with kind 1, which adds a headline with the needed size and a tip.
 */
package app.alveria

import android.widget.LinearLayout
import app.alveria.core.game.MemoryNeed
import app.alveria.ui.kit.FButton
import app.alveria.ui.kit.Frame
import app.alveria.ui.kit.add
import app.alveria.ui.kit.label
import app.alveria.ui.kit.stack

class LauncherActivityMemoryLayout(
  private val activity: LauncherActivity,
  private val title: String,
  private val check: MemoryNeed.Check,
  private val lowSpriteButton: FButton?,
  private val lowSpriteMb: Long,
  private val note: String,
  private val kind: Byte,
) : Function1<LinearLayout, Unit> {
  override fun invoke(layout: LinearLayout) {
    when (kind.toInt()) {
      // The card holds a stack whose contents are filled in by the other kind
      0 -> layout.add(
        stack(
          12,
          6,
          activity,
          Frame.SHALLOW,
          LauncherActivityMemoryLayout(activity, title, check, lowSpriteButton, lowSpriteMb, note, 1),
        ),
      )
      else -> {
        val needed = LauncherActivity.megabytes(check.neededMb)
        layout.add(
          label(
            activity,
            "${title}Factorio needs about $needed.",
            16f,
            weight = 600,
          ),
        )
        // With neededMb 1200, a mapMb of 700 gives 1400 > 1200 and the map tip, while 500 gives
        // 1000, falling to the low-sprite tip when its button exists.
        val tip = when {
          check.mapMb * 2 > check.neededMb -> "Most of it is this save's map, which lower sprites wouldn't make up for."
          lowSpriteButton != null ->
            "Low sprites need about ${LauncherActivity.megabytes(lowSpriteMb)}. " +
              "Closing other apps frees memory too."
          else -> "Closing other apps frees memory."
        }
        layout.add(
          label(
            activity,
            "$note $tip",
            14f,
            -3555148,
          ),
        )
      }
    }
  }
}
